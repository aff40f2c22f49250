/*
 * Exposes the device's per-app usage statistics to React Native JavaScript through promises.
 * hasUsageAccess checks the usage-stats app op for this app's uid and gates getUsageStats, and
 * openUsageAccessSettings sends the user to the system screen where that access is granted.
 * getUsageStats queries usage aggregated per package over a millisecond range and keeps only
 * packages with foreground time. It then sorts them by total time, descending, and resolves an
 * array of maps holding the app label, package name, total time and last-used time.
 */
package com.calrodor.cleodoc

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class UsageStatsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "UsageStatsModule"
  }

  @ReactMethod
  fun isUsageAccessGranted(promise: Promise) {
    // Resolves a boolean instead of rejecting, so callers can check access before calling
    // getUsageStats.
    promise.resolve(hasUsageAccess())
  }

  @ReactMethod
  fun openUsageAccessSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
      // NEW_TASK is required because the activity is started from the application context rather
      // than from an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_OPEN_SETTINGS", "Unable to open usage access settings", e)
    }
  }

  @ReactMethod
  fun getUsageStats(startMs: Double, endMs: Double, promise: Promise) {
    if (!hasUsageAccess()) {
      promise.reject("E_USAGE_ACCESS", "Usage access not granted")
      return
    }

    // JavaScript numbers arrive as Double, and toLong drops any fractional milliseconds.
    val startTime = startMs.toLong()
    val endTime = endMs.toLong()
    // Equal bounds are rejected too: a start of 1000 and an end of 1000 fails.
    if (endTime <= startTime) {
      promise.reject("E_INVALID_RANGE", "endMs must be greater than startMs")
      return
    }
    val usageManager = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val aggregated = collectAggregateUsage(usageManager, startTime, endTime)
    val packageManager = reactApplicationContext.packageManager
    val value = Arguments.createArray()

    // Sorts the largest total first, so a package with 5000 ms comes before one with 1200 ms.
    for ((packageName, usage) in aggregated.entries.sortedWith(
      compareByDescending { it.value.totalMs }
    )) {
      if (usage.totalMs <= 0) {
        continue
      }
      var appName = packageName
      // If the package is not installed, the lookup throws and appName keeps the package name.
      try {
        val appInfo = packageManager.getApplicationInfo(packageName, 0)
        appName = packageManager.getApplicationLabel(appInfo).toString()
      } catch (e: PackageManager.NameNotFoundException) {
        // Keep packageName as fallback.
      }

      val item = Arguments.createMap()
      item.putString("appName", appName)
      item.putString("packageName", packageName)
      // Long values are sent as doubles because bridge maps have no long type.
      item.putDouble("totalTimeMs", usage.totalMs.toDouble())
      item.putDouble("lastTimeUsed", usage.lastTimeUsed.toDouble())
      value.pushMap(item)
    }

    promise.resolve(value)
  }

  private fun hasUsageAccess(): Boolean {
    val appOps = reactApplicationContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode =
      appOps.checkOpNoThrow(
        AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(),
        reactApplicationContext.packageName
      )
    // Only MODE_ALLOWED counts as granted; the default mode and every other mode return false.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  private data class UsageAccumulator(
    val totalMs: Long,
    val lastTimeUsed: Long
  )

  private fun collectAggregateUsage(
    usageManager: UsageStatsManager,
    startTime: Long,
    endTime: Long
  ): Map<String, UsageAccumulator> {
    val aggregated = mutableMapOf<String, UsageAccumulator>()
    /**
     * The result is a map keyed by package name, with each package's stats merged over the range.
     */
    val stats = usageManager.queryAndAggregateUsageStats(startTime, endTime)
    for ((packageName, stat) in stats) {
      // Drops blank package names and packages that had no foreground time.
      if (packageName.isBlank() || stat.totalTimeInForeground <= 0) {
        continue
      }
      aggregated[packageName] = UsageAccumulator(
        totalMs = stat.totalTimeInForeground,
        lastTimeUsed = stat.lastTimeUsed
      )
    }
    return aggregated
  }
}
