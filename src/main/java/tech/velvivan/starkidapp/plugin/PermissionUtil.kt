/*
 * Serves a method channel. checkPermission replies with whether one permission is granted.
 * requestPermissions starts Android's prompt and replies true without waiting, so that reply says
 * nothing of the user's choice.
 */
package tech.velvivan.starkidapp.plugin

import android.app.Activity
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Answers Dart's permission calls for [activity]. */
class PermissionUtil(private val activity: Activity) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // The argument is one permission's name; the reply is whether the app holds it.
            "checkPermission" -> result.success(
                activity.checkSelfPermission(call.arguments as String) == PackageManager.PERMISSION_GRANTED
            )

            // The argument is a list of permission names, which the activity asks the user for.
            "requestPermissions" -> {
                // Each element must be a String, or the cast throws before anything is asked; 0 is
                // the request code.
                activity.requestPermissions((call.arguments as List<*>).map { it as String }.toTypedArray(), 0)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
