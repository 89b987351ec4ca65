/*
 * Collects a search keyword and returns it to the activity that launched this one. The keyboard's
 * search action and the search button both call search. search puts the EditText's text under
 * KEYWORD_KEY in the result intent, sets RESULT_OK and finishes. The close button finishes without
 * setting a result, so the caller gets Android's default RESULT_CANCELED. The launcher must use
 * startActivityForResult to receive the keyword.
 */
package jp.sellevio.m.groupapp.view.item

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.view.BaseActivity

class SearchActivity : BaseActivity() {

    companion object {

        private const val LOG_SCREEN_NAME = "view_product_search"
        /**
         * Extra key under which callers read the keyword from the result intent.
         */
        const val KEYWORD_KEY = "keyword"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        // キーボードを自動的に出す
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // キーボードの検索ボタンによる検索処理
        findViewById<EditText>(R.id.keyword).setOnEditorActionListener(
                TextView.OnEditorActionListener { textView, actionId, keyEvent ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search()
                        // Returning true marks the search action as handled; any other action
                        // returns false and keeps its default handling.
                        true
                    } else {
                        false
                    }
                }
        )

        findViewById<ImageView>(R.id.searchBtn).onClick {
            search()
        }
        findViewById<ImageButton>(R.id.btn_close).onClick {
            finish()
        }
    }

    private fun search() {
        val data = Intent()
        val bundle = Bundle()
        // The text is sent as typed, with no trimming or empty check.
        bundle.putString(KEYWORD_KEY, findViewById<EditText>(R.id.keyword).text.toString())
        data.putExtras(bundle)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

}
