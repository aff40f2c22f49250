/*
 * Lets React Native JavaScript feed and inspect the home-screen agenda widget. writeSnapshot
 * stores the JSON snapshot under the same preference file and key that the widget's row factory
 * reads. It then asks the provider to refresh, so the rows are rebuilt from the new data. Other
 * methods read or clear the pending_feels string kept in those preferences, trigger refreshes,
 * report whether a widget instance exists, and return WidgetDatabase probe and write results as
 * maps. Each method settles its promise and rejects with its own code on any exception.
 */
package com.calrodor.cleodoc

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import widgetdata.WidgetDatabase

class WidgetBridgeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "WidgetBridge"

  @ReactMethod
  fun writeSnapshot(json: String, promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences("kleio_widget", android.content.Context.MODE_PRIVATE)
      // commit writes synchronously, so the snapshot is stored before refreshWidgets makes the
      // widget reload it.
      prefs.edit()
        .putString("snapshot_v1", json)
        .remove("pending_feel")
        .commit()

      AgendaWidgetProvider.refreshWidgets(reactContext)
      // Resolves with the number of widget instances, so the caller learns how many exist.
      promise.resolve(AgendaWidgetProvider.getWidgetCount(reactContext))
    } catch (e: Exception) {
      promise.reject("write_snapshot_failed", e)
    }
  }

  @ReactMethod
  fun debugDbProbe(promise: Promise) {
    try {
      val result = Arguments.createMap()
      for ((key, value) in WidgetDatabase.probe(reactContext)) {
        // Converts each value by type: null, Boolean and Int keep their types, and anything else
        // becomes its string form, so a Long 5 becomes "5".
        when (value) {
          null -> result.putNull(key)
          is Boolean -> result.putBoolean(key, value)
          is Int -> result.putInt(key, value)
          else -> result.putString(key, value.toString())
        }
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("db_probe_failed", e)
    }
  }

  @ReactMethod
  fun debugDbWriteTest(promise: Promise) {
    try {
      val result = Arguments.createMap()
      for ((key, value) in WidgetDatabase.writeTest(reactContext)) {
        when (value) {
          null -> result.putNull(key)
          is Boolean -> result.putBoolean(key, value)
          is Int -> result.putInt(key, value)
          else -> result.putString(key, value.toString())
        }
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("db_write_test_failed", e)
    }
  }

  @ReactMethod
  fun debugInsertCompletion(userId: String, note: String, promise: Promise) {
    try {
      // Refreshes after the insert so widgets rebuild, then resolves with whatever
      // recordCompletion returned.
      val inserted = WidgetDatabase.recordCompletion(reactContext, userId, note)
      AgendaWidgetProvider.refreshWidgets(reactContext)
      promise.resolve(inserted)
    } catch (e: Exception) {
      promise.reject("insert_completion_failed", e)
    }
  }

  @ReactMethod
  fun clearPendingFeels(promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences("kleio_widget", android.content.Context.MODE_PRIVATE)
      prefs.edit().remove("pending_feels").commit()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("clear_pending_feels_failed", e)
    }
  }

  @ReactMethod
  fun getPendingFeels(promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences("kleio_widget", android.content.Context.MODE_PRIVATE)
      // Defaults to "[]" so callers get an empty JSON array when nothing is stored; the raw string
      // is returned unparsed.
      val raw = prefs.getString("pending_feels", "[]")
      promise.resolve(raw)
    } catch (e: Exception) {
      promise.reject("get_pending_feels_failed", e)
    }
  }

  @ReactMethod
  fun updateWidget(promise: Promise) {
    try {
      AgendaWidgetProvider.refreshWidgets(reactContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("update_widget_failed", e)
    }
  }

  @ReactMethod
  fun hasWidgetInstalled(promise: Promise) {
    try {
      // True when at least one widget instance exists.
      promise.resolve(AgendaWidgetProvider.getWidgetCount(reactContext) > 0)
    } catch (e: Exception) {
      promise.reject("has_widget_failed", e)
    }
  }
}
