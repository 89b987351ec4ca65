/*
 * Holds the codes shared across the server API: device, status and Y/N flag enums whose toString
 * returns the code itself, plus the Result contract that response classes such as PopularItemList
 * implement.
 */
package jp.sellevio.m.groupapp.model.service

/*
 * サービス共通定義
 */
interface Service {
    // デバイス
    enum class Device(val value: String) {
        iOS("1"),
        Android("2"),
        ;

        override fun toString(): String {
            return value
        }
    }

    // ステータス
    enum class Status(val value: String) {
        Success("1"),
        Failed("2"),
        ;

        override fun toString(): String {
            return value
        }
    }

    // フラグ
    enum class Flag(val value: String) {
        Yes("Y"),
        No("N"),
        ;

        override fun toString(): String {
            return value
        }
    }

    // サーバーからのレスポンス共通
    interface Result {
        /**
         * Compare against Status.Success.value ("1") to tell success from failure.
         */
        val status: String // ステータス(1:正常、2:エラー)
        val errormsg: String // エラーメッセージ
    }
}
