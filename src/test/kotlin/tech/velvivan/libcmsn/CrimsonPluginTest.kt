/*
 * Drives the plug-in from both ends: Dart's side through the engine's in-process messenger, and
 * the headband's side through CmsnDevice's native calls. Readings and log lines reach Dart only
 * once the main looper runs, so the checks idle it first. Each event is a [device address,
 * payload] list.
 */
package tech.velvivan.libcmsn

import android.os.Looper
import cmsn.CmsnDevice
import com.sun.jna.Pointer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.starkidapp.MainActivity

/** Plays Dart's part against the plug-in as MainActivity's start attaches it, with a stand-in headband. */
@RunWith(RobolectricTestRunner::class)
class CrimsonPluginTest {
    /**
     * setup runs create, start and resume, so the plug-in is attached before each test, and each
     * test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val device = CmsnDevice.stub_create_device("band")
    /**
     * A Long; events carry the device in this form even when Dart sent an Int.
     */
    private val address = Pointer.nativeValue(device)
    private val method = "tech.velvivan.libcmsn/method"

    private fun setCallback(label: String, enabled: Boolean = true, devicePointer: Any = address) =
        dart.call(method, "setCallback", mapOf("label" to label, "enabled" to enabled, "devicePointer" to devicePointer))

    /**
     * Runs the tasks queued on the main looper, where readings and log lines wait.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Listens on [channel], sets [label]'s callback, has the device [deliver], and gives each payload. */
    private fun payloads(channel: String, label: String, deliver: () -> Unit): List<Any?> {
        // Listening comes first, so a sink exists before the callback fires.
        val events = dart.listen(channel)
        assertEquals(listOf("success", true), setCallback(label))
        // This first idle delivers whatever came as the callback was set, as the contact state
        // does.
        idle()
        deliver()
        idle()
        return events.map { (it as List<*>).also { event -> assertEquals(address, event[0]) }[1] }
    }

    @Test
    fun logLinesReachDartOnTheMainThreadAndDetachClearsTheHandler() {
        dart.call(method, "setLogLevel", CrimsonLogLevel.DEBUG.value)
        // Logged from another thread, as the SDK would; join waits until the line was sent.
        Thread { CmsnDevice.stub_log(CrimsonLogLevel.INFO.value, "connected") }.apply { start() }.join()
        // Nothing has arrived yet: the line was posted to the main looper, not sent from that
        // thread.
        assertEquals(emptyList<Any>(), dart.invokedOnDart)
        idle()
        assertEquals(listOf(listOf(method, "crimson_log", "connected")), dart.invokedOnDart)

        // destroy detaches the plug-in and leaves the channel without a handler, hence
        // notImplemented.
        activity.destroy()
        assertEquals(listOf("notImplemented"), setCallback("onAttention"))
    }

    @Test
    fun setLogLevelChangesWhichLogLinesReachDartAndAnswersFalseToUndefinedLevels() {
        assertEquals(listOf("success", true), dart.call(method, "setLogLevel", CrimsonLogLevel.ERROR.value))
        // 5 and -1 are not defined levels. Both get false and leave ERROR in force, so the WARN
        // line below is dropped.
        assertEquals(listOf("success", false), dart.call(method, "setLogLevel", 5))
        assertEquals(listOf("success", false), dart.call(method, "setLogLevel", -1))
        CmsnDevice.stub_log(CrimsonLogLevel.WARN.value, "weak signal")
        CmsnDevice.stub_log(CrimsonLogLevel.ERROR.value, "disconnected")
        idle()
        assertEquals(listOf(listOf(method, "crimson_log", "disconnected")), dart.invokedOnDart)
    }

    @Test
    fun scoresReachTheirChannels() {
        val scores = listOf(
            Triple("onAttention", "crimson_attention", CmsnDevice.ATTENTION),
            Triple("onStableAttention", "crimson_stable_attention", CmsnDevice.STABLE_ATTENTION),
            Triple("onMeditation", "crimson_meditation", CmsnDevice.MEDITATION),
            Triple("onSocialEngagement", "crimson_social_engagement", CmsnDevice.SOCIAL_ENGAGEMENT),
        )
        for ((label, channel, kind) in scores) {
            // kind + 0.5 is a Double; for example, 2 + 0.5 = 2.5 for meditation. The Float 2.5f
            // that is sent arrives widened to that same Double, which a float holds exactly.
            assertEquals(listOf(kind + 0.5), payloads(channel, label) { CmsnDevice.stub_score(device, kind, kind + 0.5f) })
        }
    }

    @Test
    fun eegSamplesArriveWhole() {
        val samples = floatArrayOf(1.5f, -2f, 3.25f, 4f)
        val eeg = payloads("crimson_eeg_data", "onEEGData") { CmsnDevice.stub_eeg_data(device, 7, samples, 4) }
        val data = eeg.single() as Map<*, *>
        assertEquals(7, data["sequence_num"])
        assertEquals(samples.toList(), (data["eeg_data"] as FloatArray).toList())
    }

    @Test
    fun brainWavesArriveByBand() {
        val waves = payloads("crimson_brain_wave", "onBrainWave") {
            CmsnDevice.stub_eeg_stats(device, floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f))
        }
        val bands = mapOf("alpha" to 1f, "theta" to 2f, "delta" to 3f, "gamma" to 4f, "lowBeta" to 5f, "highBeta" to 6f)
        assertEquals(listOf(bands), waves)
    }

    @Test
    fun imuSamplesArriveAsAxesInOrderWithEulerAnglesOnlyWhenGiven() {
        val acc = floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f)
        val gyro = floatArrayOf(-1f, -2f, -3f, -4f, -5f, -6f)
        val imu = payloads("crimson_imu_data", "onIMUData") {
            // Two samples per sensor, each as x, y, z. The payload regroups them by axis, so acc 1
            // to 6 becomes x [1, 4], y [2, 5], z [3, 6].
            CmsnDevice.stub_imu_data(device, 9, acc, gyro, 2, null)
            CmsnDevice.stub_imu_data(device, 10, acc, gyro, 2, floatArrayOf(10f, 11f, 20f, 21f, 30f, 31f))
        }.map { it as Map<*, *> }
        assertEquals(mapOf("x" to listOf(1f, 4f), "y" to listOf(2f, 5f), "z" to listOf(3f, 6f)), imu[0]["acc_data"])
        assertEquals(mapOf("x" to listOf(-1f, -4f), "y" to listOf(-2f, -5f), "z" to listOf(-3f, -6f)), imu[0]["gyro_data"])
        // A null angle array leaves the key out of the payload rather than mapping it to null.
        assertEquals(listOf(9, false), listOf(imu[0]["sequence_num"], imu[0].containsKey("euler_angle_data")))
        val euler = (imu[1]["euler_angle_data"] as Map<*, *>).mapValues { (it.value as FloatArray).toList() }
        assertEquals(mapOf("yaw" to listOf(10f, 11f), "pitch" to listOf(20f, 21f), "roll" to listOf(30f, 31f)), euler)
    }

    @Test
    fun contactStateComesAtOnceThenEachChange() {
        // State 1 is set before anyone listens, yet it is the first payload: setting the callback
        // delivers the current state, then the change to 2.
        CmsnDevice.stub_int(device, CmsnDevice.CONTACT_STATE_CHANGE, 1)
        val states = payloads("crimson_contact", "onContactStateChange") {
            CmsnDevice.stub_int(device, CmsnDevice.CONTACT_STATE_CHANGE, 2)
        }
        assertEquals(listOf(1, 2), states)
    }

    @Test
    fun leadOffGivesSideAndCenter() {
        // status 9 is left out; only center 1 and side 0 arrive, by name.
        val leadOff = payloads("crimson_lead_off", "onLeadOff") { CmsnDevice.stub_lead_off(device, 9, 1, 0) }
        assertEquals(listOf(mapOf("side" to 0, "center" to 1)), leadOff)
    }

    @Test
    fun orientationReachesItsChannel() {
        val orientation = payloads("crimson_orientation", "onOrientationChange") {
            CmsnDevice.stub_int(device, CmsnDevice.ORIENTATION_CHANGE, 3)
        }
        assertEquals(listOf(3), orientation)
    }

    @Test
    fun signalQualityWarningAsksDartForLeadOffStatus() {
        setCallback("onSignalQualityWarning")
        CmsnDevice.stub_int(device, CmsnDevice.SIGNAL_QUALITY_WARNING, 2)
        idle()
        // A warning fills no event channel; instead, Dart is asked for getLeadOffStatus with the
        // device's id, not its address.
        assertEquals(listOf(listOf(method, "getLeadOffStatus", "band")), dart.invokedOnDart)
    }

    @Test
    fun anIntDevicePointerWorksAndDisablingOrCancellingStopsEvents() {
        val attention = dart.listen("crimson_attention")
        val meditation = dart.listen("crimson_meditation")
        setCallback("onAttention", devicePointer = address.toInt())
        setCallback("onMeditation")
        CmsnDevice.stub_score(device, CmsnDevice.ATTENTION, 40f)
        setCallback("onAttention", enabled = false)
        dart.cancel("crimson_meditation")
        CmsnDevice.stub_score(device, CmsnDevice.ATTENTION, 50f)
        CmsnDevice.stub_score(device, CmsnDevice.MEDITATION, 60f)
        idle()
        // The pointer went as an Int, yet the event carries the Long address. After attention is
        // disabled and meditation is cancelled, 50 and 60 reach no list; only the earlier 40
        // arrives, as 40.0.
        assertEquals(listOf(listOf(address, 40.0)), attention)
        assertEquals(emptyList<Any>(), meditation)
    }

    @Test
    fun unknownLabelsAndMethods() {
        assertEquals(listOf("success", true), setCallback("onHeartRate"))
        assertEquals(listOf("notImplemented"), dart.call(method, "connect"))
    }

    @Test
    fun logLevelsFromInt() {
        // fromInt maps 0 to 4 onto the values in declaration order; 5 throws
        // NoSuchElementException.
        assertEquals(CrimsonLogLevel.values().toList(), (0..4).map { CrimsonLogLevel.fromInt(it) })
        assertThrows(NoSuchElementException::class.java) { CrimsonLogLevel.fromInt(5) }
    }
}
