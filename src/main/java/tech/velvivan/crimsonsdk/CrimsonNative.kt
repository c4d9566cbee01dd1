/*
 * Calls the SDK's C functions by name through one JNA library handle. Queries return the native
 * result directly. Every callback setter goes through setCallback, which stores the callback in
 * callbacks under its function and device and then calls the native setter with all the arguments.
 * Passing null leaves a null entry, which releases the earlier callback for that key.
 */
package tech.velvivan.crimsonsdk

import com.sun.jna.Callback
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import tech.velvivan.crimsonjna.bridge.EEGDataCallback
import tech.velvivan.crimsonjna.bridge.EEGStatsCallback
import tech.velvivan.crimsonjna.bridge.FloatCallback
import tech.velvivan.crimsonjna.bridge.IMUDataCallback
import tech.velvivan.crimsonjna.bridge.IntCallback
import tech.velvivan.crimsonjna.bridge.LeadOffCallback
import tech.velvivan.crimsonjna.bridge.LogCallback

/** The native SDK's functions, from the library "cmsn". A device is the pointer that the SDK made. */
object CrimsonNative {
    /**
     * The library is loaded on first use of this object; if it is missing, that first use throws
     * UnsatisfiedLinkError.
     */
    private val library = NativeLibrary.getInstance("cmsn")

    /**
     * JNA holds a callback only weakly and frees its native entry once the callback is collected,
     * so each callback is kept here, under its function and device, until it is replaced or cleared.
     */
    private val callbacks = HashMap<List<Any?>, Callback?>()

    /**
     * The last vararg is the callback, and the others are the native function's leading arguments.
     * For example, setCallback("cmsn_set_attention_callback", dev, cb) stores cb under [name, dev]
     * and calls the function with (dev, cb). A later call for the same device replaces that entry,
     * since JNA Pointers compare by address.
     */
    private fun setCallback(function: String, vararg args: Any?) {
        // The callback is stored before the native call, so it is already held if the SDK invokes
        // it at once.
        callbacks[listOf(function) + args.dropLast(1)] = args.last() as Callback?
        library.getFunction(function).invokeVoid(args)
    }

    fun cmsn_set_log_level(level: Int) = library.getFunction("cmsn_set_log_level").invokeVoid(arrayOf(level))

    fun cmsn_get_contact_state(device: Pointer): Int =
        library.getFunction("cmsn_get_contact_state").invokeInt(arrayOf(device))

    /**
     * The log callback has no device, so its key is the function name alone.
     */
    fun cmsn_set_log_callback(callback: LogCallback?) = setCallback("cmsn_set_log_callback", callback)

    fun cmsn_set_signal_quality_warning_callback(device: Pointer, callback: IntCallback?) =
        setCallback("cmsn_set_signal_quality_warning_callback", device, callback)

    fun cmsn_set_social_engagement_callback(device: Pointer, callback: FloatCallback?) =
        setCallback("cmsn_set_social_engagement_callback", device, callback)

    fun cmsn_set_meditation_callback(device: Pointer, callback: FloatCallback?) =
        setCallback("cmsn_set_meditation_callback", device, callback)

    fun cmsn_set_attention_callback(device: Pointer, callback: FloatCallback?) =
        setCallback("cmsn_set_attention_callback", device, callback)

    fun cmsn_set_stable_attention_callback(device: Pointer, callback: FloatCallback?) =
        setCallback("cmsn_set_stable_attention_callback", device, callback)

    fun cmsn_set_eeg_data_callback(device: Pointer, callback: EEGDataCallback?) =
        setCallback("cmsn_set_eeg_data_callback", device, callback)

    fun cmsn_set_eeg_stats_callback(device: Pointer, callback: EEGStatsCallback?) =
        setCallback("cmsn_set_eeg_stats_callback", device, callback)

    fun cmsn_set_imu_data_callback(device: Pointer, callback: IMUDataCallback?) =
        setCallback("cmsn_set_imu_data_callback", device, callback)

    fun cmsn_set_contact_state_change_callback(device: Pointer, callback: IntCallback?) =
        setCallback("cmsn_set_contact_state_change_callback", device, callback)

    fun cmsn_set_lead_off_status_callback(device: Pointer, callback: LeadOffCallback?) =
        setCallback("cmsn_set_lead_off_status_callback", device, callback)

    fun cmsn_set_orientation_change_callback(device: Pointer, callback: IntCallback?) =
        setCallback("cmsn_set_orientation_change_callback", device, callback)
}
