/*
 * Event classes for UI requests such as error dialogs, the progress bar, fragment swaps,
 * scroll-to-top and the tutorial; each one implements Serializable.
 */
package jp.sellevio.m.groupapp.event

import java.io.Serializable

/**
 * Events serves only as a namespace for its nested classes and has no members of its own. The
 * field-less events are plain classes rather than data classes, so two separate instances never
 * compare equal.
 */
interface Events {
  // エラーダイアログ表示のイベント
  data class OnShowErrorEvent(val title: String, val errorMessage: String) : Serializable

  // プログレスバー表示のイベント
  data class OnShowProgressBarEvent(val isShow: Boolean) : Serializable

  // Fragmentを置き換えるイベント
  data class OnReplaceFragmentEvent(val fragmentName: String, val params: Any? = null, val isClearStack: Boolean = false) :
    Serializable
  // Fragmentのバックスタックを戻すイベント
  class OnBackStackFragmentEvent : Serializable

  // Webアクティビティを呼び出すイベント WebActivityのURLをパラメータとして渡す
  data class OnStartWebActivityEvent(val url: String) : Serializable

  // トップ画面に戻るイベント
  class OnGotoTopEvent : Serializable

  // SearchActivityを呼び出すイベント
  class OnStartSearchActivityEvent : Serializable

  // タグで指定したフラグメントをスクロールトップするイベント
  data class OnScrollTopEvent(val tag: String) : Serializable

  // タブのロード完了を通知するイベント
  class OnTabLayoutLoadedEvent : Serializable

  // チュートリアルを表示するイベント
  class OnTutorialShowEvent : Serializable
}
