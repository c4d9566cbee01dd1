// Stand-in for the Flutter engine: a messenger for Dart's side, and the plug-ins attached to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(BinaryMessenger())
    val plugins = Plugins()

    class DartExecutor(val binaryMessenger: BinaryMessenger)

    inner class Plugins {
        private val binding = FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger)
        private val attached = mutableListOf<FlutterPlugin>()

        // No duplicate check here; Flutter's skips a plug-in whose class is already added.
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
