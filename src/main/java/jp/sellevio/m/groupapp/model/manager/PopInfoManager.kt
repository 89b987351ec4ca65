/*
 * Reads messages from the Popinfo SDK and returns those of one info type as PopInfo entries, using
 * each message's url field as its type code. Only text/html messages are kept, capped at 20 for
 * News and 6 for Coupon; a null context makes requireNotNull throw.
 */
package jp.sellevio.m.groupapp.model.manager

import android.content.Context
import jp.quavalor.popinfo.sdk.PopinfoUtils

class PopInfoManager(private val mContext: Context?) {

    enum class InfoType(val value: String) {
        News("1"),
        Coupon("2"),
        ;

        override fun toString(): String = value
    }
    data class PopInfo(
        val infoType: InfoType,
        val id: Long,
        val title: String,
        val content: String,
    )

    fun getPopInfoList(infoType: InfoType): List<PopInfo> {
        val messages = PopinfoUtils.getPopinfoMessages(requireNotNull(mContext))
        val infoMaxNum = if(infoType == InfoType.News) 20 else 6
        val infos: ArrayList<PopInfo> = arrayListOf()
        for (message in messages) {
            // News accepts any message with a non-empty url, so it also picks up coupon messages,
            // while Coupon takes only url "2"; the cap is checked only after a matching message,
            // so non-matching ones never stop the loop.
            if(message.url == infoType.value || (infoType == InfoType.News && message.url.isNotEmpty())) {
                if(message.contentType == "text/html") infos.add(PopInfo(infoType, message.id, message.title, message.content))
                if(infos.size >= infoMaxNum) break
            }
        }

        return infos
    }
}
