/*
 * An entrance screen whose two menu images both open CardPointActivity. It logs the same screen
 * name that the activity logs.
 */
package jp.sellevio.m.groupapp.view.card

import android.os.Bundle
import android.widget.ImageView
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.WithStartWebBrowser

class CardPointEntranceFragment : BaseFragment(),
  WithPostReplaceFragment,
  WithStartWebBrowser {


  override val layout = R.layout.fragment_card_point_entrance


  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    logScreen(LOG_SCREEN_NAME)
    setup()
  }

  private fun setup() {
    // Does nothing if mContext is null, so a tap on a detached fragment starts no activity.
    fun startCardPointActivity() {
      mContext?.let {
        it.startActivity(CardPointActivity.intent(it))
      }
    }

    // setup runs from onActivityCreated, after the fragment's view is created, so view!! is
    // non-null there.
    view!!.findViewById<ImageView>(R.id.sellevio_card_menu).onClick {
      startCardPointActivity()
    }
    view!!.findViewById<ImageView>(R.id.sellevio_card_student_menu).onClick {
      startCardPointActivity()
    }
  }


  companion object {
    /**
     * Exposed as a plain static field so Java callers can read it without the Companion accessor.
     */
    @JvmField
    var name: String = "card_point_entrance"

    fun newInstance(): CardPointEntranceFragment {
      return CardPointEntranceFragment()
    }

    private val LOG_SCREEN_NAME = "view_point"
  }
}
