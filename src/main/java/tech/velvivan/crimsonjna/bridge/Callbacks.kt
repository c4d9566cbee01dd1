/*
 * These are the JNA callback types that CrimsonNative passes to the SDK's setters. Each is a fun
 * interface, so a Kotlin lambda can serve as the native function pointer.
 */
package tech.velvivan.crimsonjna.bridge

import com.sun.jna.Callback

// The SDK's callbacks. Each but the log's gets the id of its device first, then the reading.

fun interface LogCallback : Callback {
    fun invoke(log: String)
}

fun interface IntCallback : Callback {
    fun invoke(deviceId: String, value: Int)
}

fun interface FloatCallback : Callback {
    fun invoke(deviceId: String, value: Float)
}

fun interface EEGDataCallback : Callback {
    fun invoke(deviceId: String, data: EEGData)
}

fun interface EEGStatsCallback : Callback {
    fun invoke(deviceId: String, stats: EEGStats)
}

fun interface IMUDataCallback : Callback {
    fun invoke(deviceId: String, data: IMUData)
}

fun interface LeadOffCallback : Callback {
    /**
     * JNA maps arguments by position, so status, center and side must stay in the SDK's order.
     */
    fun invoke(deviceId: String, status: Int, center: Int, side: Int)
}
