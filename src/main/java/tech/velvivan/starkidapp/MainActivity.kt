/*
 * Hosts the Flutter UI: when the engine is configured, it registers the generated plugins, then
 * sends calls on the permission_util method channel to a PermissionUtil bound to this activity.
 */
package tech.velvivan.starkidapp

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import tech.velvivan.starkidapp.plugin.PermissionUtil

class MainActivity : FlutterActivity() {

    /**
     * Calls reach the handler only when Dart opens a channel with exactly this name.
     */
    private val channelPermissionUtil = "tech.velvivan/permission_util"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        flutterEngine.dartExecutor.binaryMessenger
                .let { messenger ->
                    MethodChannel(messenger, channelPermissionUtil).setMethodCallHandler(PermissionUtil(this))
                }
    }
}
