/*
 * Thread hand-off and logging helpers for the plug-in.
 */
package tech.velvivan.libcmsn

import android.os.Handler
import android.os.Looper
import android.util.Log

/** Posts [block] to the main looper, where Flutter's channels and sinks must be called. */
internal fun runOnMainThread(block: () -> Unit) {
    // Returns at once; block runs later, after any work already queued.
    Handler(Looper.getMainLooper()).post(block)
}

internal fun log(message: String) {
    Log.d("CrimsonPlugin", message)
}
