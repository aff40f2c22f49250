/*
 * Exposes Android step data to a React Native app through Health Connect. From JavaScript it
 * reports provider status, checks and requests read access to steps, opens a settings or provider
 * screen, and reads step totals for a time range grouped into daily entries. On API 34 and up,
 * permission requests go through the host activity's runtime-permission callback. Below that they
 * go through a Health Connect intent whose result arrives in onActivityResult. Both paths settle
 * one shared pending promise, so only one request can be open at a time. Reads, and grant checks
 * below API 34, run on IO coroutines.
 */
package com.calrodor.cleodoc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StepCountModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  ActivityEventListener {
  private val tag = "StepCountModule"

  companion object {
    private const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"
  }

  override fun getName(): String = "StepCountModule"

  /**
   * Grant checks use containsAll against this set, so access counts as granted only when every
   * entry in it is granted.
   */
  private val permissions = setOf(
    HealthPermission.getReadPermission(StepsRecord::class)
  )
  private val permissionContract = PermissionController.createRequestPermissionResultContract()
  /**
   * Used for both the runtime request and the intent launch; both callbacks ignore results
   * carrying any other code.
   */
  private val requestCode = 9713
  private val runtimePermission = "android.permission.health.READ_STEPS"
  /**
   * Set before a request starts and cleared before it is settled, so a repeated callback cannot
   * settle it twice. While it is non-null, new requests are rejected.
   */
  private var pendingPermissionPromise: Promise? = null
  private val permissionListener =
    PermissionListener { requestCode, _, grantResults ->
      if (requestCode != this.requestCode) {
        // Returning false leaves results for other request codes to other listeners.
        return@PermissionListener false
      }
      // all() is true on an empty array, so the isNotEmpty check keeps an empty result from
      // counting as granted.
      val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
      Log.d(tag, "Runtime permission result granted=$granted")
      val promise = pendingPermissionPromise
      pendingPermissionPromise = null
      promise?.resolve(granted)
      // Returning true marks this result as handled.
      true
    }

  /**
   * Registering here lets Health Connect intent results launched below API 34 reach
   * onActivityResult.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  private fun hasRuntimePermission(): Boolean {
    return reactContext.checkSelfPermission(runtimePermission) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Builds a JS array of {dateMs, steps} in ascending date order via toSortedMap. dateMs is local
   * midnight of that date in zoneId; in a zone one hour ahead of UTC, it is 23:00 UTC of the
   * previous day. Longs are sent as doubles, which stay exact below 2^53.
   */
  private fun buildStepsArray(counts: Map<LocalDate, Long>, zoneId: ZoneId): WritableArray {
    val result = Arguments.createArray()
    counts.toSortedMap().forEach { (date, steps) ->
      val dateMs = date.atStartOfDay(zoneId).toInstant().toEpochMilli()
      val entry = Arguments.createMap()
      entry.putDouble("dateMs", dateMs.toDouble())
      entry.putDouble("steps", steps.toDouble())
      result.pushMap(entry)
    }
    return result
  }

  private fun isHealthConnectAvailable(): Boolean {
    val status = HealthConnectClient.getSdkStatus(reactContext)
    // Only SDK_AVAILABLE counts as available; a provider that needs an update is treated as
    // unavailable.
    return status == HealthConnectClient.SDK_AVAILABLE
  }

  private fun requestHealthConnectPermissions(promise: Promise) {
    if (pendingPermissionPromise != null) {
      promise.reject("E_PERMISSION_IN_PROGRESS", "Step permission request already in progress")
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No active activity for permission request")
      return
    }

    try {
      // Stored before the request is issued so either callback can find it; each failure exit
      // below clears it again.
      pendingPermissionPromise = promise
      // From API 34 step access is requested as a runtime permission; older versions use the Health Connect intent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Only a PermissionAwareActivity can route the result back to permissionListener; any
        // other activity ends in rejection.
        val permissionActivity = activity as? PermissionAwareActivity
        if (permissionActivity == null) {
          pendingPermissionPromise = null
          promise.reject("E_NO_ACTIVITY", "Activity does not support permission requests")
          return
        }
        Log.d(tag, "Requesting runtime health permissions")
        permissionActivity.requestPermissions(arrayOf(runtimePermission), requestCode, permissionListener)
      } else {
        // The result comes back through onActivityResult, matched by requestCode.
        val intent = permissionContract.createIntent(activity, permissions)
        Log.d(tag, "Launching Health Connect permission intent")
        activity.startActivityForResult(intent, requestCode)
      }
    } catch (e: Exception) {
      // Clearing the pending promise here lets a later request proceed instead of being rejected
      // as in progress.
      pendingPermissionPromise = null
      Log.e(tag, "Unable to request step permissions", e)
      promise.reject("E_STEP_PERMISSION", "Unable to request step permissions", e)
    }
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(isHealthConnectAvailable())
  }

  @ReactMethod
  fun getSdkStatus(promise: Promise) {
    val status = HealthConnectClient.getSdkStatus(reactContext)
    Log.d(tag, "Health Connect SDK status=$status")
    // Maps status to a string for JS; "needs_setup" covers only a provider that must be updated,
    // and every other status becomes "unavailable".
    val value = when (status) {
      HealthConnectClient.SDK_AVAILABLE -> "available"
      HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "needs_setup"
      else -> "unavailable"
    }
    promise.resolve(value)
  }

  @ReactMethod
  fun isPermissionGranted(promise: Promise) {
    // On API 34 and up, the check is a synchronous self-permission lookup with no Health Connect
    // client.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val granted = hasRuntimePermission()
      Log.d(tag, "Runtime permission granted=$granted")
      promise.resolve(granted)
      return
    }
    // The permission controller call runs on IO. Unavailability or any exception resolves false
    // rather than rejecting.
    CoroutineScope(Dispatchers.IO).launch {
      if (!isHealthConnectAvailable()) {
        promise.resolve(false)
        return@launch
      }
      try {
        val client = HealthConnectClient.getOrCreate(reactContext)
        val granted = client.permissionController.getGrantedPermissions()
        promise.resolve(granted.containsAll(permissions))
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun openSettings(promise: Promise) {
    try {
      // On API 34 and up this opens the app's details settings. Below that it launches the Health
      // Connect app, or its store listing when no launch intent exists.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.fromParts("package", reactContext.packageName, null)
        }
      } else {
        reactContext.packageManager.getLaunchIntentForPackage(HEALTH_CONNECT_PACKAGE)
          ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$HEALTH_CONNECT_PACKAGE"))
      }
      // The activity is started from the application context, not an activity, so NEW_TASK is
      // required.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_OPEN_SETTINGS", "Unable to open step provider", e)
    }
  }

  @ReactMethod
  fun requestPermissions(promise: Promise) {
    if (!isHealthConnectAvailable()) {
      promise.reject("E_UNAVAILABLE", "Health Connect not available")
      return
    }
    // The short-circuit applies only on API 34 and up; below that, a request is always launched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && hasRuntimePermission()) {
      Log.d(tag, "Runtime permission already granted")
      promise.resolve(true)
      return
    }
    Log.d(tag, "Requesting Health Connect permissions")
    requestHealthConnectPermissions(promise)
  }

  @ReactMethod
  fun getStepCounts(startMs: Double, endMs: Double, promise: Promise) {
    // Fractional milliseconds are truncated, so 1500.9 becomes 1500. Equal bounds after truncation
    // are rejected.
    val start = startMs.toLong()
    val end = endMs.toLong()
    if (end <= start) {
      promise.reject("E_INVALID_RANGE", "endMs must be greater than startMs")
      return
    }

    CoroutineScope(Dispatchers.IO).launch {
      Log.d(tag, "Reading steps startMs=$start endMs=$end")
      if (!isHealthConnectAvailable()) {
        promise.reject("E_UNAVAILABLE", "Health Connect not available")
        return@launch
      }
      try {
        val client = HealthConnectClient.getOrCreate(reactContext)
        // The grant check follows the same version split as the request path, so a read without
        // access rejects with E_STEP_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          val granted = hasRuntimePermission()
          Log.d(tag, "Runtime permission granted=$granted")
          if (!granted) {
            promise.reject("E_STEP_PERMISSION", "Health Connect permissions not granted")
            return@launch
          }
        } else {
          val granted = client.permissionController.getGrantedPermissions()
          Log.d(tag, "Health Connect permissions granted=${granted.containsAll(permissions)}")
          if (!granted.containsAll(permissions)) {
            promise.reject("E_STEP_PERMISSION", "Health Connect permissions not granted")
            return@launch
          }
        }
        Log.d(tag, "Querying Health Connect records")
        // Records come a page at a time; each page's token asks for the next until none is left.
        val records = mutableListOf<StepsRecord>()
        var pageToken: String? = null
        do {
          val response = client.readRecords(
            ReadRecordsRequest(
              recordType = StepsRecord::class,
              timeRangeFilter = TimeRangeFilter.between(
                Instant.ofEpochMilli(start),
                Instant.ofEpochMilli(end)
              ),
              pageToken = pageToken
            )
          )
          records += response.records
          pageToken = response.pageToken
        } while (pageToken != null)
        Log.d(tag, "Health Connect returned ${records.size} records")
        // The zone is read once so that grouping and the dateMs values in buildStepsArray agree.
        val zoneId = ZoneId.systemDefault()
        // Step totals are bucketed by the local date of each record's end time.
        val counts = mutableMapOf<LocalDate, Long>()
        records.forEach { record ->
          val date = record.endTime.atZone(zoneId).toLocalDate()
          // Records of 300 and 200 steps ending on the same local day give 500 for that day. A
          // record spanning midnight counts entirely toward the day it ends on.
          counts[date] = (counts[date] ?: 0L) + record.count
        }
        // No records gives an empty array, not a rejection.
        promise.resolve(buildStepsArray(counts, zoneId))
      } catch (e: Exception) {
        Log.e(tag, "Failed to read Health Connect steps", e)
        promise.reject("E_STEP_QUERY", "Unable to read step counts", e)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != this.requestCode) {
      return
    }
    Log.d(tag, "onActivityResult requestCode=$requestCode resultCode=$resultCode")
    // A matching result with no pending promise is dropped.
    val promise = pendingPermissionPromise ?: return
    pendingPermissionPromise = null
    try {
      // parseResult returns the granted set, and the request counts as granted only if it contains
      // every permission in the set.
      val granted = permissionContract.parseResult(resultCode, data)
      promise.resolve(granted.containsAll(permissions))
    } catch (e: Exception) {
      promise.reject("E_STEP_PERMISSION", "Unable to parse step permission result", e)
    }
  }

  /**
   * New intents play no part in the permission flow.
   */
  override fun onNewIntent(intent: Intent) = Unit
}
