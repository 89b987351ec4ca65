/*
 * Appends an inline icon to styled text: it adds two spaces and draws a bottom-aligned image from
 * the given resource over the second one. Implementers supply the context used to load the image.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan

import jp.sellevio.m.groupapp.Utils

interface WithAppendImageSpan {

    fun appendImageSpan(builder: SpannableStringBuilder, imageResourceId: Int) {
        val imageText = SpannableString("  ")
        val drawable = Utils.getDrawableImage(getContext(), imageResourceId)
        val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        // The span covers index 1 to 2, which is only the second space, so the first space stays
        // as a gap before the image.
        imageText.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(imageText)
    }

    fun getContext(): Context?
}
