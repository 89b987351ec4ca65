/*
 * A fragment screen where the user enters a card number and a birthday and passes them to
 * CardRegisterPresenter for registration. setup creates the presenter, asks it to load stored card
 * data, and wires the register button, the keyboard action, the birthday picker and the footer
 * scroll listener. The presenter reports back through showCardData, registered and error. The
 * birthday field shows "yyyy年MM月dd日" text: editBirthday turns that into "yyyyMMdd" before it is
 * parsed or sent, and setBirthday does the reverse for stored values.
 */
package jp.sellevio.m.groupapp.view.card

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.CardContract
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.presenter.CardRegisterPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.DatePickerFragment
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.top.MainActivity
import org.apache.commons.lang3.time.DateUtils

class CardRegisterFragment: BaseFragment(), DatePickerDialog.OnDateSetListener, CardContract.RegisterView {

    companion object {
        @JvmField
        var name: String = "card_register"
        fun newInstance(): CardRegisterFragment {
            return CardRegisterFragment()
        }
    }

    /**
     * Assigned only in setup, and only when mContext is non-null.
     */
    private lateinit var mCardRegisterPresenter: CardRegisterPresenter
    override val layout: Int = R.layout.fragment_card_register

    private val LOG_SCREEN_NAME = "view_point_setting"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        val context = mContext
        // With no context, setup does nothing: the presenter is never created and no listeners are
        // attached.
        if (context != null) {
            mCardRegisterPresenter = CardRegisterPresenter(context, this)
            mCardRegisterPresenter.loadCardData()
            requireView().findViewById<Button>(R.id.btn_register).onClick {
                val cardNo = requireView().findViewById<EditText>(R.id.sellevio_cardno).text.toString()
                // The displayed birthday is stripped to digits before sending, so "2000年01月02日"
                // becomes "20000102".
                val birthDay = editBirthday(requireView().findViewById<TextView>(R.id.sellevio_birthday).text.toString())
                mCardRegisterPresenter.register(cardNo, birthDay)
            }
            requireView().findViewById<EditText>(R.id.sellevio_cardno).setOnEditorActionListener(object : OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Consumes the Next action after hiding the keyboard, so focus does not move
                    // to another field. Any other action returns false and gets the default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        mContext?.let {
                            Utils.closeKeyboard(it, requireView().findViewById<EditText>(R.id.sellevio_cardno).windowToken)
                        }
                        return true
                    }
                    return false
                }
            })
            requireView().findViewById<TextView>(R.id.sellevio_birthday).onClick {
                val birthDay = editBirthday((it as TextView).text.toString())
                var date: Date? = null
                // An empty field or a strict parse failure (for example "20000230") leaves date
                // null, and the picker then opens without a preset date.
                if (birthDay.length > 0) {
                    try {
                        date = DateUtils.parseDateStrictly(birthDay, "yyyyMMdd")
                    } catch (e: ParseException) {
                        // ignore
                    }
                }
                // Casts the context to MainActivity, so the fragment must be hosted by that
                // activity.
                DatePickerFragment(context, this, date).show((context as MainActivity).fragmentManager, "datePicker")
            }
            val footerMenu = (context as MainActivity).findViewById<RelativeLayout>(R.id.footer_menu)
            requireView().findViewById<ObservableScrollView>(R.id.scroll_view).setOnScrollViewListener(ObservableScrollViewBottomListener(context, footerMenu))
        }
    }

    override fun showCardData(cardData: CardContract.CardData?) {
        // Both fields are cleared first, so a null cardData leaves them blank rather than keeping
        // earlier input.
        requireView().findViewById<EditText>(R.id.sellevio_cardno).setText("")
        requireView().findViewById<TextView>(R.id.sellevio_birthday).text = ""
        cardData?.let {
            val (cardNo, birthDay) = cardData
            requireView().findViewById<EditText>(R.id.sellevio_cardno).setText(cardNo)
            // setBirthday writes the field only for 8-character values; any other length leaves it
            // blank.
            setBirthday(birthDay)
        }
    }

    override fun registered(cardData: CardContract.CardData) {
        val context = mContext
        if (context != null) {
            Utils.showMessage(context, "完了", "登録しました。")
        }
    }

    override fun error(message: String) {
        val context = mContext
        if (context != null) {
            Utils.showMessage(context, "エラー", message)
        }
    }

    /**
     * monthOfYear is zero-based, like Calendar.MONTH, so it is set unchanged: 0 formats as "01月".
     * The current time of day stays in the calendar but is not formatted.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        requireView().findViewById<TextView>(R.id.sellevio_birthday).text = SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN).format(calendar.time)
    }

/**
 * 日付の文字列を日付フォーマット "yyyyMMdd" として編集します。
 *
 * @param birthDay 日付文字列
 * @return フォーマットした日付文字列
 */
    fun editBirthday(birthDay: String): String {
        // Only these three characters are removed. Text in any other shape passes through, for
        // example "2000/01/02" stays as it is.
        return birthDay.replace("年", "").replace("月", "").replace("日", "")
    }

/**
 * 日付の文字列を日付フォーマット "yyyy年MM月dd日" に編集し、日付欄に表示します。
 *
 * @param birthDay 日付文字列
 */
    private fun setBirthday(birthDay: String) {
        // Splits purely by position, without checking for digits: "19991231" gives "1999", "12"
        // and "31", shown as "1999年12月31日".
        if (birthDay.length == 8) {
            val year = birthDay.substring(0, 4)
            val month = birthDay.substring(4, 6)
            val day = birthDay.substring(6)
            requireView().findViewById<TextView>(R.id.sellevio_birthday).text = "%s年%s月%s日".format(year, month, day)
        }
    }
}
