/*
 * Turns a URL string into a screen change. http and https URLs become a web-activity event. URLs
 * that use the app's own scheme with host "appgoto" are looked up by path in the table from
 * getActions. Each action either starts MainActivity carrying the event or dispatches it in place,
 * by posting on RxBusProvider or by calling postReplaceFragment from WithPostReplaceFragment.
 * Implementers supply getContext, which both the scheme lookup and startMainActivity rely on.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context
import android.net.Uri

import java.io.Serializable

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.view.news.PopInfoListFragment
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

interface WithTransitionScreen: WithPostReplaceFragment {
    fun getContext(): Context?

    fun getActions(isStartMainActivity: Boolean): Map<String, () -> Unit> {
        return mapOf(
            "/top" to {
                val event = Events.OnGotoTopEvent()
                if (isStartMainActivity)
                    startMainActivity(event)
                else
                    RxBusProvider.instance.post(event)
            },

            "/news" to {
                if (isStartMainActivity)
                    startMainActivity(Events.OnReplaceFragmentEvent(PopInfoListFragment.name))
                else postReplaceFragment(PopInfoListFragment.name, null, true)
            },

            "/item" to {
                val event = Events.OnStartSearchActivityEvent()
                if (isStartMainActivity)
                    startMainActivity(event)
                else
                    RxBusProvider.instance.post(event)
            },

            "/store" to {
                if (isStartMainActivity)
                    startMainActivity(Events.OnReplaceFragmentEvent(ShopLocationFragment.name))
                else postReplaceFragment(ShopLocationFragment.name, null, true)
            },

            "/mystore" to {
                if (isStartMainActivity)
                    startMainActivity(Events.OnReplaceFragmentEvent(MyStoreListFragment.name))
                else postReplaceFragment(MyStoreListFragment.name, null, true)
            }
        )
    }


    // <editor-fold desc="View Actions">

    fun startMainActivity(event: Serializable) {
        // The event travels inside the intent built by MainActivity.intent. If getContext returns
        // null, startActivity is skipped and nothing happens.
        val intent = MainActivity.intent(getContext(), event)
        getContext()?.startActivity(intent)
    }

    fun transitionScreen(url: String?, isStartMainActivity: Boolean = false) {
        // A null or empty url returns at once with no event.
        if (url?.isNotEmpty() != true) return
        // The app scheme is read from a string resource, so it depends on having a context.
        val appScheme = this.getContext()?.getString(R.string.app_scheme)
        val uri = Uri.parse(url)
        uri.scheme.also {
            when (it) {
                "http", "https" -> {
                    val event = Events.OnStartWebActivityEvent(url)
                    if (isStartMainActivity)
                        startMainActivity(event)
                    else
                        RxBusProvider.instance.post(event)
                }
                // A scheme other than http, https or the app scheme matches no branch and is
                // silently ignored.
                appScheme -> {
                    if (uri.host == "appgoto") {
                        val actions = getActions(isStartMainActivity)
                        // Lookup is by exact path, so an unknown path, a path with a trailing
                        // slash or a missing path yields no action, and the URL does nothing.
                        val action = uri.path?.let { actions[it] }
                        action?.invoke()
                    }
                }
            }
        }
    }

    // </editor-fold>

}
