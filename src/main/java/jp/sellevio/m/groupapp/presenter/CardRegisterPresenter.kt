/*
 * Presenter that loads and saves the card number and birthday in shared preferences. register
 * calls validate, which reports the first failed check to the view and stops, so only data that
 * passes every check is saved and handed to registered.
 */
package jp.sellevio.m.groupapp.presenter

import android.content.Context

import java.text.ParseException

import jp.sellevio.m.groupapp.contract.CardContract
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager

import org.apache.commons.lang3.math.NumberUtils
import org.apache.commons.lang3.time.DateUtils

class CardRegisterPresenter(mContext: Context, private val mCardRegisterView: CardContract.RegisterView)
    : CardContract.RegisterUserActions {
    private val SELLEVIO_CARD_PREFIX = "298"
    private val SELLEVIO_CARD_STUDENT_PREFIX = "297"
    private val mSharedPreferencesManager = SharedPreferencesManager(mContext)

    override fun loadCardData() {
        val cardData = mSharedPreferencesManager.getCardData()
        mCardRegisterView.showCardData(cardData)
    }

    override fun register(cardNo: String, birthDay: String) {
        if (validate(cardNo, birthDay)) {
            val cardData = CardContract.CardData(cardNo, birthDay)
            mSharedPreferencesManager.saveCardData(CardContract.CardData(cardNo, birthDay))
            mCardRegisterView.registered(cardData)
        }
    }

    private fun validate(cardNo: String, birthDay: String): Boolean {
        // Checks run in order: exactly 13 digits, then the card prefix, then the date. For
        // example, "2971234567890" passes the first two checks, while a 12-digit or non-numeric
        // value stops here.
        if (cardNo.length != 13 || !NumberUtils.isDigits(cardNo)) {
            mCardRegisterView.error("カード番号には１３桁の番号を入力してください。")
            return false
        }

        if (!(cardNo.startsWith(SELLEVIO_CARD_PREFIX) || cardNo.startsWith(SELLEVIO_CARD_STUDENT_PREFIX))) {
            mCardRegisterView.error("カード番号は298または297（学生）で始まる番号を入力してください。")
            return false
        }

        try {
            // Strict parsing rejects out-of-range fields such as month 13 and throws
            // ParseException instead of rolling them over.
            DateUtils.parseDateStrictly(birthDay, "yyyyMMdd")
        } catch (e: ParseException) {
            mCardRegisterView.error("生年月日には正しい生年月日を選択してください。")
            return false
        }

        return true
    }
}
