/*
 * Shows popinfo messages of one type, News or Coupon, in a two-column grid, and lets the user
 * switch type or open a message. Once the activity is created, the fragment asks the popinfo SDK
 * to refresh messages. Then setup wires the two toggle buttons, builds the list, hooks the scroll
 * view to the activity's footer menu, creates the PopInfoManager and loads the current type.
 * mInfoType is the shared state that every reload reads, while switchMenu changes only the button
 * images. While the fragment is resumed, a broadcast receiver refreshes messages again and reloads
 * the list on each UPDATE_LIST intent.
 */
package jp.sellevio.m.groupapp.view.news

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.PopInfoManager
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.GridSpacingItemDecoration
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity
import jp.quavalor.popinfo.sdk.PopinfoSettingUtils
import jp.quavalor.popinfo.sdk.PopinfoUtilsAsync
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback

class PopInfoListFragment : BaseFragment(), PopInfoListAdapter.OnInfoClickListener, WithPostReplaceFragment {

	private lateinit var mAdapter: PopInfoListAdapter
	/**
	 * Holds the currently shown type; wherever it is read, null is treated as News.
	 */
	var mInfoType: PopInfoManager.InfoType? = PopInfoManager.InfoType.News
	private var mPopInfoManager: PopInfoManager? = null

	// BroadcastReceiver
	private val UPDATE_LIST = "jp.quavalor.popinfo.sdk.intent.UPDATE_LIST"
	/**
	 * Non-null only between onResume and onPause; each resume creates a fresh receiver.
	 */
	private var mBroadcastReceiver: BroadcastReceiver? = null

	/**
	 * Forwards to the interface's default implementation, named explicitly through
	 * super<WithPostReplaceFragment>.
	 */
	override fun postReplaceFragment(fragmentName: String, params: Any?, isClearStack: Boolean) {
		super<WithPostReplaceFragment>.postReplaceFragment(fragmentName, params, isClearStack)
	}

	override val layout: Int get() {
		return R.layout.fragment_news_list
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// setup() runs only after the message update finishes, and it runs whatever the result is:
		// true, false or null, unless the view is gone by then.
		PopinfoUtilsAsync.updateMessages(mContext, object : PopinfoAsyncCallback<Boolean>() {
			override fun onResponse(result: Boolean?) {
				if (view != null) setup()
			}
		})
	}

	// BroadcastReceiver
	override fun onResume() {
		super.onResume()
		// 必要とするインテントを登録
		mBroadcastReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent?) {
				// BroadcastReceiver受信（リスト更新処理）
				PopinfoUtilsAsync.updateMessages(mContext, object : PopinfoAsyncCallback<Boolean>() {
					// Reloads with the current mInfoType once the SDK refresh ends, whatever its
					// result.
					override fun onResponse(result: Boolean?) {
						loadData(mInfoType ?: PopInfoManager.InfoType.News)
					}
				})
			}
		}
		mContext?.registerReceiver(mBroadcastReceiver, IntentFilter(UPDATE_LIST))
	}

	// BroadcastReceiver
	override fun onPause() {
		super.onPause()
		// Skips unregistering when no receiver is held; clearing the field afterwards makes a
		// second onPause do nothing.
		if (mBroadcastReceiver != null) {
			// BroadcastReceiver 解除
			mContext?.unregisterReceiver(mBroadcastReceiver)
			mBroadcastReceiver = null
		}
	}

	private fun setup() {

		// Both handlers set the type from the clicked view's id: btn_news gives News and any other
		// id gives Coupon, so the coupon handler always picks Coupon.
		requireView().findViewById<ImageButton>(R.id.btn_news)?.onClick {
			mInfoType = if (it.id == R.id.btn_news) PopInfoManager.InfoType.News else PopInfoManager.InfoType.Coupon
			val type = mInfoType ?: PopInfoManager.InfoType.News
			switchMenu(type)
			loadData(type)
		}

		requireView().findViewById<ImageButton>(R.id.btn_coupon)?.onClick {
			mInfoType = if (it.id == R.id.btn_news) PopInfoManager.InfoType.News else PopInfoManager.InfoType.Coupon
			val type = mInfoType ?: PopInfoManager.InfoType.News
			switchMenu(type)
			loadData(type)
		}

		mContext?.also {
			setupRecyclerView(it)
			// Requires the host context to be a MainActivity, since the cast throws otherwise; the
			// footer menu is looked up in that activity, not in this fragment's view.
			val activity = it as MainActivity
			val footerMenu = activity.findViewById<RelativeLayout>(R.id.footer_menu)
			val scrollView = requireView().findViewById<ObservableScrollView>(R.id.scroll_view)
			scrollView?.setOnScrollViewListener(ObservableScrollViewBottomListener(it, footerMenu))
		}

		// Created after setupRecyclerView, so the loadData call below finds mAdapter assigned.
		mPopInfoManager = PopInfoManager(mContext)
		loadData(mInfoType ?: PopInfoManager.InfoType.News)

		// プッシュ設定されていない場合はダイアログを表示する
		checkPushSetting()
	}


	private fun setupRecyclerView(context: Context) {
		mAdapter = PopInfoListAdapter(context, this)
		if (requireView().findViewById<View>(R.id.news_list_recycler_view) != null) {
			// Two columns with 10 dp spacing between cells, plus a 50 dp bottom decoration; both
			// decorations are given the span count so they know the column layout.
			val columnCount = 2
			val layoutManager = GridLayoutManager(context, columnCount)
			requireView().findViewById<RecyclerView>(R.id.news_list_recycler_view).also {
				it.layoutManager = layoutManager
				it.adapter = mAdapter
				it.isNestedScrollingEnabled = false
				it.setHasFixedSize(true)
				mContext?.also { c ->
					it.addItemDecoration(GridSpacingItemDecoration(layoutManager.spanCount, Utils.dpToPx(c, 10f), true))
				}
				val bottomMargin = Utils.dpToPx(context, 50f)
				val bottomSpacesItemDecoration = BottomSpacesItemDecoration(bottomMargin, layoutManager.spanCount)
				it.addItemDecoration(bottomSpacesItemDecoration)
			}
		}
	}

	/**
	 * Passes the id as a string under PopInfoMessageActivity.ID_KEY, so an id of 42 is sent as
	 * "42".
	 */
	override fun onInfoClickListener(info: PopInfoManager.PopInfo) {
		val intent = Intent(mContext, PopInfoMessageActivity::class.java)
		intent.putExtra(PopInfoMessageActivity.ID_KEY, info.id.toString())
		startActivity(intent)
	}

	/**
	 * Depends on mAdapter, which setupRecyclerView assigns, and reading it earlier throws
	 * UninitializedPropertyAccessException. Returns without change when mContext is null, and
	 * shows an empty list when mPopInfoManager is null.
	 */
	fun loadData(infoType: PopInfoManager.InfoType) {
		if (mContext == null) return
		// The progress indicator and the hidden list are both restored within this same call,
		// because getPopInfoList is called synchronously.
		showProgress()
		requireView().findViewById<RecyclerView>(R.id.news_list_recycler_view)?.visibility = View.GONE
		val infoList = mPopInfoManager?.getPopInfoList(infoType) ?: emptyList()
		mAdapter.infoList = infoList
		mAdapter.notifyDataSetChanged()
		// Every type other than News is logged as coupon.
		logScreen(if (infoType == PopInfoManager.InfoType.News) "view_news" else "view_coupon")
		requireView().findViewById<RecyclerView>(R.id.news_list_recycler_view)?.visibility = View.VISIBLE
		hideProgress()
	}

	private fun switchMenu(infoType: PopInfoManager.InfoType) {

		// For News, the news button gets the left-on background with its on icon and the coupon
		// button gets its off icon; for Coupon, both buttons switch to the right-on backgrounds
		// and the icons reverse.
		requireView().findViewById<ImageButton>(R.id.btn_news)?.setBackgroundResource(if (infoType == PopInfoManager.InfoType.News) R.drawable.sort_left_on_l else R.drawable.sort_right_on_l)
		requireView().findViewById<ImageButton>(R.id.btn_news)?.setImageResource(if (infoType == PopInfoManager.InfoType.News) R.drawable.sort_news_on else R.drawable.sort_news_off)

		requireView().findViewById<ImageButton>(R.id.btn_coupon)?.setBackgroundResource(if (infoType == PopInfoManager.InfoType.News) R.drawable.sort_left_on_r else R.drawable.sort_right_on_r)
		requireView().findViewById<ImageButton>(R.id.btn_coupon)?.setImageResource(if (infoType == PopInfoManager.InfoType.News) R.drawable.sort_coupon_off else R.drawable.sort_coupon_on)
	}

	companion object {

		/**
		 * Tag string for this fragment, exposed to Java as a mutable static field.
		 */
		@JvmField
		var name = "popinfo_list_fragment"

		fun newInstance(): PopInfoListFragment {
			return PopInfoListFragment()
		}
	}

	private fun checkPushSetting() {
		// Shows NotifyConfigDialog only when push is disabled, and this check runs on every setup.
		if (PopinfoSettingUtils.isPushEnabled(mContext)) return
		NotifyConfigDialog.newInstance().show(childFragmentManager, "NotifyConfigDialog")
	}
}
