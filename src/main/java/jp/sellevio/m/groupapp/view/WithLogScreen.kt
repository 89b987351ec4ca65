package jp.sellevio.m.groupapp.view

import jp.lanbetia.userinsight.UserInsight

interface WithLogScreen {

    /**
     * Hands the screen name to the analytics library, which queues it for its log server.
     */
    fun logScreen(screenName: String) {
        UserInsight.logScreen(screenName)
    }
}
