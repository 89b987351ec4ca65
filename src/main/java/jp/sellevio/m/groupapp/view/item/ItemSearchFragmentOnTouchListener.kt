/*
 * Adapts a lambda to View.OnTouchListener; the lambda's Boolean is returned as onTouch's consumed
 * flag.
 */
package jp.sellevio.m.groupapp.view.item

import android.view.MotionEvent
import android.view.View

internal class ItemSearchFragmentOnTouchListener(private val function : (View?, MotionEvent?) -> Boolean) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?) : Boolean = function(view, event)
}
