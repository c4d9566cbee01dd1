// Stand-in for Flutter's plug-in interface and its binding.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also gives the application context; this one gives only the messenger.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
