/*
 * Reports whether a debugger is attached now or has shown activity earlier in the process, using
 * Debug and, through reflection, the runtime's VMDebug class.
 */
package com.f5.versafe

import android.annotation.SuppressLint
import android.os.Debug

private const val TAG_NAME = "DebuggerDetection"

fun isDebuggerDetected(): Boolean {
    val debuggerConnected = Debug.isDebuggerConnected()
    val lastDebuggerActivity = lastDebuggerActivity()
    return debuggerConnected || lastDebuggerActivity
}

@SuppressLint("PrivateApi")
fun lastDebuggerActivity(): Boolean {
    return try {
        /* Hidden VMDebug API, -1 means no debugger activity was recorded */
        Class.forName("dalvik.system.VMDebug")
                .getMethod("lastDebuggerActivity")
                .invoke(null) as Long != -1L
    } catch (e: Exception) {
        // Any failure, such as a missing class or method or a result that is not a Long, counts as
        // no debugger activity.
        false
    }
}
