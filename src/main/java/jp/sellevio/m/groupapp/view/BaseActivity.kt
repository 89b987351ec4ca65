/*
 * Base screen that injects dependencies from the application Kodein container, restores
 * Pikkel-managed fields, locks the screen to portrait and subscribes to bus events in onCreate.
 * Error and progress events from the bus are routed to showError, showProgress and hideProgress,
 * which subclasses may override. Every subscription is collected in mSubscription and cleared in
 * onDestroy.
 */
package jp.sellevio.m.groupapp.view

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.github.salomonbrys.kodein.KodeinInjected
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.Contract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusUtils
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

abstract class BaseActivity : AppCompatActivity(), Contract.View, KodeinInjected, WithLogScreen, Pikkel by PikkelDelegate() {

    /**
     * Properties bound through this injector become usable only after inject runs in onCreate.
     */
    override val injector = KodeinInjector()

    /**
     * Holds the bus subscriptions for this screen; subclasses may add their own so that onDestroy
     * clears them too.
     */
    protected val mSubscription = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection comes before state restore and event setup, so anything those steps reach is
        // already bound.
        this.inject(appKodein())

        // savedInstanceState is null on a fresh start.
        restoreInstanceState(savedInstanceState)

        // set orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setupSubscribeEvents()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Writes the Pikkel-managed fields into outState after the framework has saved its own
        // state.
        saveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // restoreInstanceState also runs from onCreate, so on recreation the same bundle is read
        // in both places.
        restoreInstanceState(savedInstanceState)
    }

    override fun onDestroy() {
        // Unsubscribes every handler before teardown so bus events no longer reach a destroyed
        // screen; clear, unlike unsubscribe, leaves the composite reusable.
        mSubscription.clear()

        super.onDestroy()
    }

    // Mark: Implement abstract functions in Contract.View
    override public fun showError(title: String, errorMessage: String) {
        Utils.showMessage(this, title, errorMessage)
    }

    override fun showProgress() {
        // Implement in sub classes
    }

    override fun hideProgress() {
        // Implement in sub classes
    }

    override fun isConnectedNetwork(): Boolean {
        return Utils.isConnectedNetwork(this)
    }

    /**
     * Set up event subscriptions
     */
    private fun setupSubscribeEvents() {
        // Null events are ignored; otherwise the event's title and message go to showError, which
        // subclasses may override.
        RxBusUtils.subscribeEvent(mSubscription, Events.OnShowErrorEvent::class.java,
                Action1 { event ->
                    if (event != null) {
                        showError(event.title, event.errorMessage)
                    }
                })

        RxBusUtils.subscribeEvent(mSubscription, Events.OnShowProgressBarEvent::class.java,
                Action1 { event ->
                    if (event != null) {
                        // isShow true shows the progress view and false hides it; both do nothing
                        // unless a subclass overrides them.
                        if (event.isShow) {
                            showProgress()
                        } else {
                            hideProgress()
                        }
                    }
                })
    }
}
