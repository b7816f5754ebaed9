/*
 * Sends log messages to android.util.Log chosen by a numeric priority. Each printMSI, printMSD and
 * printMSR overload passes its arguments straight to the private printLog with the same shape,
 * with or without a Throwable. printLog then selects Log.v, d, i, w, e or wtf.
 */
package com.f5.versafe

import android.util.Log

/**
 * These values equal android.util.Log's VERBOSE through ASSERT constants, so callers can pass
 * Log.DEBUG and the like.
 */
private const val VERBOSE = 2
private const val DEBUG = 3
private const val INFO = 4
private const val WARN = 5
private const val ERROR = 6
private const val ASSERT = 7

internal fun printMSI(tag: String, msg: String, tr: Throwable, priority: Int) = printLog(tag, msg, tr, priority)
internal fun printMSI(tag: String, msg: String, priority: Int) = printLog(tag, msg, priority)

internal fun printMSD(tag: String, msg: String, tr: Throwable, priority: Int) = printLog(tag, msg, tr, priority)
internal fun printMSD(tag: String, msg: String, priority: Int) = printLog(tag, msg, priority)

internal fun printMSR(tag: String, msg: String, tr: Throwable, priority: Int) = printLog(tag, msg, tr, priority)
internal fun printMSR(tag: String, msg: String, priority: Int) = printLog(tag, msg, priority)

private fun printLog(tag: String, msg: String, tr: Throwable, priority: Int) {
    when (priority) {
        VERBOSE -> Log.v(tag, msg, tr)
        DEBUG -> Log.d(tag, msg, tr)
        INFO -> Log.i(tag, msg, tr)
        WARN -> Log.w(tag, msg, tr)
        ERROR -> Log.e(tag, msg, tr)
        // Any priority outside 2 to 7 falls to the else branch and is logged through Log.wtf like
        // ASSERT, so priority 0 ends up as wtf.
        ASSERT -> Log.wtf(tag, msg, tr)
        else -> Log.wtf(tag, msg, tr)
    }
}

private fun printLog(tag: String, msg: String, priority: Int) {
    when (priority) {
        VERBOSE -> Log.v(tag, msg)
        DEBUG -> Log.d(tag, msg)
        INFO -> Log.i(tag, msg)
        WARN -> Log.w(tag, msg)
        ERROR -> Log.e(tag, msg)
        ASSERT -> Log.wtf(tag, msg)
        else -> Log.wtf(tag, msg)
    }
}
