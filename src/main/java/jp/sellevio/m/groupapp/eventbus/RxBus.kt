/*
 * Wraps a Subject as an event bus: post feeds events in, and observeEvents filters them by class.
 */
package jp.sellevio.m.groupapp.eventbus

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.Subject

class RxBus<T>(private val mSubject: Subject<T, T> = PublishSubject.create()) {

  fun <E : T> post(event: E) {
    mSubject.onNext(event)
  }

  fun <E : T> observeEvents(eventClass: Class<E>): Observable<E> {
    // Instances of subclasses also pass the filter.
    return mSubject.ofType(eventClass)
  }
}
