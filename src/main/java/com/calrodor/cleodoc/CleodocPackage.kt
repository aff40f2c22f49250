/*
 * Hands React Native the three native modules as one list, built anew on each call around the
 * given context, and no view managers.
 */
package com.calrodor.cleodoc

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands React Native the app's native modules; MainApplication lists it among its packages. */
class CleodocPackage : ReactPackage {
  /**
   * The tests and the example pick a module from this list by type with single(), so each module
   * type must appear exactly once.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      WidgetBridgeModule(reactContext),
      UsageStatsModule(reactContext),
      StepCountModule(reactContext)
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
