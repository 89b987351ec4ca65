package jp.sellevio.m.groupapp.contract

import java.io.Serializable

/*
 * カードコントラクの定義
 */
interface CardContract {

    /**
     * @property cardNo カード番号
     * @property birthDay 生年月日
     */
    data class CardData(
            val cardNo: String,
            val birthDay: String
    ) : Serializable

    /**
     * カードポイントのデータ状態
     */
    enum class PointDataState {
        /**
         * Every PointData carries one of these states; only the state is required, so the other
         * fields default to empty text and zero.
         */
        Success, Failure, NoRegister
    }

    /**
     * @property state カードポイントのデータ状態
     * @property name 氏名
     * @property point ポイント
     * @property expiredDate 有効期限
     */
    data class PointData(
            val state: PointDataState,
            val name: String = "",
            val point: Int = 0,
            val expiredDate: String = ""
    )

    /**
     * 登録画面の USer Action
     */
    interface RegisterUserActions {
        fun loadCardData()
        /**
         * Takes the raw entered values; the outcome comes back through registered or error on
         * RegisterView.
         */
        fun register(cardNo: String, birthDay: String)
    }

    /**
     * 登録画面の View
     */
    interface RegisterView : Contract.WithProgress {
        /**
         * The card data may be null, so the screen must handle having none to show.
         */
        fun showCardData(cardData: CardData?)
        fun registered(cardData: CardData)
        fun error(message: String)
    }

    /**
     * ポイント画面の User Action
     */
    interface PointUserActions {
        fun loadPoint()
    }

    /**
     * ポイント画面の View
     */
    interface PointView : Contract.WithProgress {
        fun showPoint(pointData: PointData)
        fun error(message: String)
    }
}
