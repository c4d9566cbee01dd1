/*
 * Adds one new CrimsonPlugin to the given engine's plug-ins, which attaches it to that engine.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with its engine.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new tech.velvivan.libcmsn.CrimsonPlugin());
  }
}
