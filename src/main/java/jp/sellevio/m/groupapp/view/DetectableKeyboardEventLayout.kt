package jp.sellevio.m.groupapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Tells the soft keyboard from the change in this layout's height: the window shrinks when the
 * keyboard opens and grows back when it closes. Only changes of state are reported.
 */
class DetectableKeyboardEventLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface KeyboardListener {
        fun onKeyboardShown()
        fun onKeyboardHidden()
    }

    private var mKeyboardListener: KeyboardListener? = null
    private var mIsKeyboardShown = false

    fun setKeyboardListener(listener: KeyboardListener) {
        mKeyboardListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val proposedHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The first measure has no earlier height to compare with. The listener runs before the
        // children are measured, so its changes take effect in this pass.
        if (height > 0 && proposedHeight != height) {
            val isKeyboardShown = proposedHeight < height
            if (isKeyboardShown != mIsKeyboardShown) {
                mIsKeyboardShown = isKeyboardShown
                if (isKeyboardShown) mKeyboardListener?.onKeyboardShown() else mKeyboardListener?.onKeyboardHidden()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
