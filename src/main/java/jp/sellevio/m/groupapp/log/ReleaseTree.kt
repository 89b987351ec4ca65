package jp.sellevio.m.groupapp.log

import android.util.Log

import timber.log.Timber

/**
 * Release logging: VERBOSE, DEBUG and INFO are dropped, WARN and above go to the system log.
 */
class ReleaseTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= Log.WARN
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber has already appended the stack trace of t to message.
        Log.println(priority, tag, message)
    }
}
