// The app's start, as its host starts it: Robolectric creates App from the manifest and launches
// MainActivity. Then it plays Dart's part for a moment and prints what came back.
package tech.velvivan.starkidapp

import android.Manifest
import android.os.Looper
import cmsn.CmsnDevice
import com.sun.jna.Pointer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // setup creates App from the manifest and takes MainActivity through create, start and
        // resume, so both channels have handlers when it returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val permission = Manifest.permission.BLUETOOTH_SCAN
        // A fresh Robolectric app holds no permissions, so this prints a success reply of false.
        println("checkPermission($permission) -> " +
                dart.call("tech.velvivan/permission_util", "checkPermission", permission))

        val device = CmsnDevice.stub_create_device("headband-1")
        val attention = dart.listen("crimson_attention")
        // The pointer goes as an Int; the events still carry the device's Long address.
        val arguments = mapOf("label" to "onAttention", "enabled" to true, "devicePointer" to Pointer.nativeValue(device).toInt())
        println("setCallback($arguments) -> " + dart.call("tech.velvivan.libcmsn/method", "setCallback", arguments))
        CmsnDevice.stub_score(device, CmsnDevice.ATTENTION, 42f)
        CmsnDevice.stub_score(device, CmsnDevice.ATTENTION, 57.5f)
        // Both scores wait on the main looper until this idle, so the print shows two [address,
        // score] events, with the scores as 42.0 and 57.5.
        shadowOf(Looper.getMainLooper()).idle()
        println("crimson_attention events: $attention")
    }
}
