package jp.sellevio.m.groupapp.eventbus

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

object RxBusUtils {
  fun <T : Any> subscribeEvent(subscription: CompositeSubscription, clazz: Class<T>, action: Action1<T>) {
    // The buffer absorbs bursts posted faster than the main thread handles them. action runs on
    // the main thread until subscription is unsubscribed.
    subscription.add(
      RxBusProvider.instance.observeEvents(clazz)
        .onBackpressureBuffer()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(action)
    )
  }
}
