/*
 * Shows the boot tutorial layout in a titleless dialog sized to fixed dimensions scaled by screen
 * density. Its cancel button closes the dialog. Its add-store button requests ShopLocationFragment
 * through postReplaceFragment and closes the dialog half a second later.
 */
package jp.sellevio.m.groupapp.view.top

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment

class TutorialDialog : DialogFragment(), WithPostReplaceFragment {
    companion object {
        fun newInstance(): TutorialDialog {
            return TutorialDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view     = inflater?.inflate(R.layout.boot_tutorial, container)
        val cancelButton = view?.findViewById<ImageButton>(R.id.dialog_cancel_button)

        val storeAddButton = view?.findViewById<Button>(R.id.storeAddButton)

        cancelButton?.onClick {
            this@TutorialDialog.dismiss()
        }

        storeAddButton?.onClick {
            this@TutorialDialog.postReplaceFragment(
                    ShopLocationFragment.name
            )

            // The dismiss is posted with a 500 ms delay on the current thread's looper, so the
            // dialog stays visible briefly after the fragment replacement is requested.
            Handler().postDelayed({ this@TutorialDialog.dismiss() }, 500)
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = context
        // Without an attached context the window keeps its default size.
        if (context != null) {
            val lp = dialog.window.attributes
            val displayMetrics = Utils.getDisplayMetrics(context)
            // Sizing happens here because the dialog window exists by this point. For example, a
            // scaledDensity of 2.0 gives 700 by 940 pixels.
            lp.width  = (350 * displayMetrics.scaledDensity).toInt()
            lp.height = (470 * displayMetrics.scaledDensity).toInt()
            dialog.window.attributes = lp
        }
    }
}
