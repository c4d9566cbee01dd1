// The device side of the libcmsn stand-in (stubs/cmsn/libcmsn.c), for the start and the tests to
// drive as a headband would drive the real SDK.
package cmsn

import com.sun.jna.Native
import com.sun.jna.Pointer

object CmsnDevice {
    // The kind arguments of score and int, as libcmsn.c numbers them.
    const val ATTENTION = 0
    const val STABLE_ATTENTION = 1
    const val MEDITATION = 2
    const val SOCIAL_ENGAGEMENT = 3
    const val SIGNAL_QUALITY_WARNING = 0
    const val ORIENTATION_CHANGE = 1
    const val CONTACT_STATE_CHANGE = 2

    init {
        Native.register(CmsnDevice::class.java, "cmsn")
    }

    /** Makes a device; its handle is what Dart sends as devicePointer. */
    @JvmStatic external fun stub_create_device(id: String): Pointer

    @JvmStatic external fun stub_score(device: Pointer, kind: Int, value: Float)

    @JvmStatic external fun stub_int(device: Pointer, kind: Int, value: Int)

    @JvmStatic external fun stub_eeg_data(device: Pointer, sequenceNum: Int, samples: FloatArray, size: Int)

    @JvmStatic external fun stub_eeg_stats(device: Pointer, stats: FloatArray)

    @JvmStatic external fun stub_imu_data(
        device: Pointer, sequenceNum: Int, acc: FloatArray, gyro: FloatArray, size: Int, euler: FloatArray?
    )

    @JvmStatic external fun stub_lead_off(device: Pointer, status: Int, center: Int, side: Int)

    @JvmStatic external fun stub_log(level: Int, line: String)
}
