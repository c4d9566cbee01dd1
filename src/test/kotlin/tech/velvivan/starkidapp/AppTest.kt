/*
 * Checks what the app's start wires up. App hands itself to PrivacySentry, and MainActivity's
 * engine serves both the Crimson plug-in's method channel and the permission channel, whose
 * methods answer as PermissionUtil does.
 */
package tech.velvivan.starkidapp

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import com.yl.lib.sentry.hook.PrivacySentry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val permissions = "tech.velvivan/permission_util"

    @Test
    fun appStartHandsTheAppToPrivacySentry() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // assertSame: the stored Application must be the very instance Robolectric created, not
        // merely an equal one.
        assertSame(RuntimeEnvironment.getApplication(), PrivacySentry.Privacy.application)
    }

    @Test
    fun mainActivityStartRegistersThePlugInAndThePermissionChannel() {
        val setCallback = mapOf("label" to "none", "enabled" to true, "devicePointer" to 1)
        // An unmatched label still gets success true, which here only proves that the plug-in's
        // handler is on the channel.
        assertEquals(listOf("success", true), dart.call("tech.velvivan.libcmsn/method", "setCallback", setCallback))
        // A fresh Robolectric app holds no permissions, so CAMERA reads false.
        assertEquals(listOf("success", false), dart.call(permissions, "checkPermission", CAMERA))
    }

    @Test
    fun checkPermissionTellsWhetherTheAppHoldsIt() {
        // Granted through the application's shadow, which the activity's checkSelfPermission then
        // sees.
        shadowOf(activity.application).grantPermissions(CAMERA)
        assertEquals(listOf("success", true), dart.call(permissions, "checkPermission", CAMERA))
        assertEquals(listOf("success", false), dart.call(permissions, "checkPermission", RECORD_AUDIO))
    }

    @Test
    fun requestPermissionsAsksTheActivity() {
        assertEquals(listOf("success", true), dart.call(permissions, "requestPermissions", listOf(CAMERA, RECORD_AUDIO)))
        // The shadow keeps the last request, so this shows exactly which permissions were asked
        // for, and in what order.
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun otherPermissionMethodsAreNotImplemented() {
        assertEquals(listOf("notImplemented"), dart.call(permissions, "openSettings"))
    }
}
