/*
 * Base for support-library fragments that injects dependencies from the application Kodein in
 * onCreate, inflates the layout each subclass supplies, and saves or restores Pikkel-managed state
 * through the fragment's bundles. Error and progress requests are not shown here but posted as
 * events on the RxBusProvider bus. The context is held only between onAttach and onDetach, and
 * subscriptions added to mSubscription are released when the view is destroyed.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context
import android.os.Bundle
import com.github.salomonbrys.kodein.KodeinInjected
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.Contract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import rx.subscriptions.CompositeSubscription

abstract class BaseFragment : android.support.v4.app.Fragment(), Contract.View, KodeinInjected, WithLogScreen, Pikkel by PikkelDelegate() {
    override val injector = KodeinInjector()
    var mContext: Context? = null
        protected set
    protected val mSubscription = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(appKodein())
    }

    override fun onCreateView(inflater: android.view.LayoutInflater?, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        // A null inflater yields no view; attachToRoot is false because the fragment manager adds
        // the view to the container itself.
        return inflater?.inflate(layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState)
        // Arguments are restored after the saved state, so for a field found in both bundles the
        // argument value is what remains.
        if (arguments != null)
            restoreInstanceState(arguments)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null)
            saveInstanceState(outState)
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun showError(title: String, errorMessage: String) {
        RxBusProvider.instance.post(Events.OnShowErrorEvent(title, errorMessage))
    }

    override fun showProgress() {
        RxBusProvider.instance.post(Events.OnShowProgressBarEvent(true))
    }

    override fun hideProgress() {
        RxBusProvider.instance.post(Events.OnShowProgressBarEvent(false))
    }

    override fun isConnectedNetwork(): Boolean {
        // The context is null before onAttach and after onDetach, and is passed on as it is.
        return Utils.isConnectedNetwork(mContext)
    }

    override fun onDestroyView() {
        // clear() unsubscribes everything but keeps the composite usable, so subscriptions added
        // for a later view still work.
        mSubscription.clear()
        super.onDestroyView()
    }

    protected abstract val layout: Int

    /**
     * Throws before onCreateView has returned a view or after onDestroyView.
     */
    fun requireView(): android.view.View = view ?: throw IllegalStateException("Fragment $this has no view")
}
