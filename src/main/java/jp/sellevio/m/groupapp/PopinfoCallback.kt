/*
 * Handles callbacks from the base class so that, when opt-in ends on a first boot, the app records
 * the boot and shows an information dialog. Tapping that dialog's button opens segment settings
 * and posts a tutorial event on the bus. The token and id callbacks only log the received id, and
 * the rest either do nothing or return the base class result unchanged. The boot mark is written
 * before the dialog is added, so it is set even if the dialog is never shown or tapped.
 */
package jp.sellevio.m.groupapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.view.top.InformationDialog
import jp.sellevio.m.groupapp.view.top.MainActivity
import jp.quavalor.popinfo.sdk.PopinfoUiUtils
import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback
import timber.log.Timber

class PopinfoCallback : PopinfoBaseCallback() {

    override fun onOptInStarted(context: Context?) { }

    override fun onOptInEnded(context: Context?, pushEnabled: Boolean, locationEnabled: Boolean) {
        // With a null context the whole callback does nothing.
        context?.let { context ->

            val sharedPreferencesManager = SharedPreferencesManager(context)

            if(sharedPreferencesManager.isFirstBoot()) {

                // Marking the boot here makes isFirstBoot false on later calls, so the dialog is
                // not queued again.
                sharedPreferencesManager.booted()

                val title = context.getString(R.string.user_register_information_title)
                val message = context.getString(R.string.user_register_information_message)
                val dialog = InformationDialog.newInstance(title, message, DialogInterface.OnClickListener { _, _ ->

                    PopinfoUiUtils.showSegmentSettings(context)

                    // チュートリアルに移る
                    RxBusProvider.instance.post(Events.OnTutorialShowEvent())
                })

                // The context must be a MainActivity; any other Context throws ClassCastException
                // at this cast.
                with((context as MainActivity).supportFragmentManager) {
                    beginTransaction().run {
                        add(dialog, "InformationDialog")
                        // Allowing state loss lets the add run even after the activity saved its
                        // state, where commit() would throw IllegalStateException; the dialog may
                        // then be missing after a restore.
                        commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    override fun onTokenRegistered(context: Context?, popinfoId: String?) {
        Timber.d(popinfoId)
    }

    override fun onGotPopinfoId(context: Context?, popinfoId: String?) {
        Timber.d(popinfoId)
    }

    override fun onReceivedPushMessage(context: Context?, intent: Intent?) { }

    /**
     * These overrides defer to the base class and return its result as is.
     */
    override fun updateMessageActivity(context: Context): Class<*> {
        return super.updateMessageActivity(context)
    }

    override fun updatePopupActivity(context: Context): Class<*> {
        return super.updatePopupActivity(context)
    }

    override fun onPopupViewAppeared(context: Context?, msg: String?): Boolean {
        return super.onPopupViewAppeared(context, msg)
    }

    override fun onInfoTapAction(context: Context?, id: Long, src: String?): Boolean {
        return super.onInfoTapAction(context, id, src)
    }

    override fun onUpdateLocation(context: Context?, location: Location?) { }

    override fun onFindIBeaconDeviceIn(
            context: Context?, uuid: String?, rssi: Int, major: Int, minor: Int) { }
}
