package jp.sellevio.m.groupapp.view

import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider

interface WithPostReplaceFragment {

    /**
     * Asks MainActivity, through the shared bus, to show the fragment registered under
     * fragmentName.
     */
    fun postReplaceFragment(fragmentName: String, params: Any? = null, isClearStack: Boolean = false) {
        RxBusProvider.instance.post(Events.OnReplaceFragmentEvent(fragmentName, params, isClearStack))
    }
}
