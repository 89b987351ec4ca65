/*
 * Holds one shared RxBus<Any>, so objects of any type can be posted to it.
 */
package jp.sellevio.m.groupapp.eventbus

object RxBusProvider {
  val instance: RxBus<Any> = RxBus()
}
