/*
 * Checks StepCountModule against Health Connect, which ShadowHealthConnectManager.install sets up
 * before each test. The tests cover availability and SDK status, the permission request through a
 * host activity, the app settings intent, and daily step totals. The totals are read back from
 * StepsRecords inserted with the real HealthConnectClient. Robolectric's shadow application grants
 * or withholds the read permission, and every call goes through the promise helpers in
 * TestSupport.
 */
package com.calrodor.cleodoc

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.ShadowHealthConnectManager

@RunWith(RobolectricTestRunner::class)
class StepCountModuleTest {

  /** The host's activity: it asks the user and hands the answer to the module's listener. */
  class HostActivity : Activity(), PermissionAwareActivity {
    /**
     * The listener and request code are kept so the test can answer later, as the user would.
     */
    var listener: PermissionListener? = null
    var requestCode = 0

    /**
     * No dialog is shown; the request only waits until the test calls the listener.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
      this.listener = listener
      this.requestCode = requestCode
    }
  }

  private val readSteps = "android.permission.health.READ_STEPS"

  @Before
  fun healthConnect() = ShadowHealthConnectManager.install()

  /**
   * The grant lives in the shadow application, the same state that isPermissionGranted is expected
   * to follow.
   */
  private fun grant() = shadowOf(app as Application).grantPermissions(readSteps)

  /** Inserts `records` back-to-back records of `minutes` each, from start on. */
  private fun insertSteps(start: Instant, minutes: Long, count: Long, records: Int = 1) = runBlocking {
    // The offset is taken at start, and both ends of every record use it.
    val zone = ZoneId.systemDefault().rules.getOffset(start)
    HealthConnectClient.getOrCreate(app).insertRecords((0 until records).map {
      // it * minutes * 60 widens to Long; with 30-minute records, the fourth record starts 5,400
      // seconds after start.
      val from = start.plusSeconds(it * minutes * 60)
      StepsRecord(from, zone, from.plusSeconds(minutes * 60), zone, count, Metadata.manualEntry())
    })
  }

  @Test
  fun availableWithTheService() {
    val steps = module<StepCountModule>()
    assertEquals(true, call { steps.isAvailable(it) })
    assertEquals("available", call { steps.getSdkStatus(it) })
  }

  @Test
  fun unavailableWithoutTheService() {
    // With the healthconnect service marked unavailable, status is unavailable and
    // requestPermissions rejects with E_UNAVAILABLE.
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    val steps = module<StepCountModule>()
    assertEquals(false, call { steps.isAvailable(it) })
    assertEquals("unavailable", call { steps.getSdkStatus(it) })
    assertEquals("E_UNAVAILABLE", rejection { steps.requestPermissions(it) })
  }

  @Test
  fun requestPermissionsAsksTheHostActivityOnce() {
    // The same context must go to the module and to onHostResume, because the module finds the
    // host activity through that context.
    val context = reactContext()
    val steps = module<StepCountModule>(context)
    // Before any host activity resumes, the request rejects with E_NO_ACTIVITY.
    assertEquals("E_NO_ACTIVITY", rejection { steps.requestPermissions(it) })

    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    context.onHostResume(activity)
    val asked = RecordingPromise()
    steps.requestPermissions(asked)
    // A second request while the first is still unanswered is rejected instead of asking again.
    assertEquals("E_PERMISSION_IN_PROGRESS", rejection { steps.requestPermissions(it) })
    activity.listener!!.onRequestPermissionsResult(
      activity.requestCode, arrayOf(readSteps), intArrayOf(PackageManager.PERMISSION_GRANTED)
    )
    // The first promise resolves only once the listener receives the granted result.
    assertEquals(true, asked.await().value)

    // A granted callback alone does not make isPermissionGranted true; only the shadow's grant
    // does.
    assertEquals(false, call { steps.isPermissionGranted(it) })
    grant()
    assertEquals(true, call { steps.isPermissionGranted(it) })
    // Once granted, requestPermissions resolves true.
    assertEquals(true, call { steps.requestPermissions(it) })
  }

  @Test
  fun openSettingsShowsTheAppDetails() {
    call { module<StepCountModule>().openSettings(it) }
    val started = shadowOf(app as Application).nextStartedActivity
    // The intent opens the app details screen, with a package URI built from the app's package
    // name.
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.action)
    assertEquals("package:${app.packageName}", started.dataString)
  }

  @Test
  fun stepCountsAreDailyTotalsInRange() {
    grant()
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now().atStartOfDay(zone).toInstant()
    val yesterday = LocalDate.now().minusDays(1).atStartOfDay(zone).toInstant()
    // Today gets 1,000 steps at 01:00 and 500 at 02:00, yesterday gets 300 at noon, and the record
    // at 22:00 the day before yesterday falls outside the range.
    insertSteps(today.plusSeconds(3_600), 30, 1_000)
    insertSteps(today.plusSeconds(7_200), 30, 500)
    insertSteps(yesterday.plusSeconds(43_200), 30, 300)
    insertSteps(yesterday.minusSeconds(7_200), 30, 999)

    // The range runs from yesterday's midnight to tomorrow's, giving two days oldest first, keyed
    // by local midnight in ms, with 300 and 1,500 steps.
    val end = today.plusSeconds(86_400).toEpochMilli().toDouble()
    val days = call { module<StepCountModule>().getStepCounts(yesterday.toEpochMilli().toDouble(), end, it) } as ReadableArray
    assertEquals(2, days.size())
    assertEquals(yesterday.toEpochMilli().toDouble(), days.getMap(0)!!.getDouble("dateMs"), 0.0)
    assertEquals(300.0, days.getMap(0)!!.getDouble("steps"), 0.0)
    assertEquals(today.toEpochMilli().toDouble(), days.getMap(1)!!.getDouble("dateMs"), 0.0)
    assertEquals(1_500.0, days.getMap(1)!!.getDouble("steps"), 0.0)
  }

  @Test
  fun stepCountsSumEveryPage() {
    grant()
    val yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
    // More records than the client's default page of 1000.
    insertSteps(yesterday, 1, 1, records = 1_200)
    // 72,000 seconds is exactly 20 hours, so the range covers every record and the total needs
    // every page.
    val end = yesterday.plusSeconds(72_000).toEpochMilli().toDouble()
    val days = call { module<StepCountModule>().getStepCounts(yesterday.toEpochMilli().toDouble(), end, it) } as ReadableArray
    assertEquals(1_200.0, days.getMap(0)!!.getDouble("steps"), 0.0)
  }

  @Test
  fun stepCountsRejectAnEmptyRangeAndAMissingGrant() {
    val steps = module<StepCountModule>()
    // The test expects a range from 2,000.0 to 2,000.9 ms to reject with E_INVALID_RANGE.
    assertEquals("E_INVALID_RANGE", rejection { steps.getStepCounts(2_000.0, 2_000.9, it) })
    // The range is valid but no grant was made, so the call rejects with E_STEP_PERMISSION.
    assertEquals("E_STEP_PERMISSION", rejection { steps.getStepCounts(0.0, 1_000.0, it) })
  }
}
