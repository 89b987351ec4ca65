/*
 * Small view helpers: typed findViewById wrappers, iteration over a ViewGroup's children in index
 * order, and click handling that takes a Kotlin lambda.
 */
package jp.sellevio.m.groupapp.extension

import android.app.Activity
import android.view.View
import android.view.ViewGroup

private fun <T : View> View.findById(viewId: Int): T {
    return findViewById(viewId)
}

private fun <T : View> Activity.findById(resId: Int): T {
    return findViewById(resId)
}

/**
 * Visits only direct children; nested groups are not entered.
 */
fun ViewGroup.forEach(action: (View) -> Unit) {
    (0 until childCount).forEach { index ->
        action(getChildAt(index))
    }
}

fun View.onClick(action: (view: View) -> Unit) {
    setOnClickListener { view ->
        action(view)
    }
}
