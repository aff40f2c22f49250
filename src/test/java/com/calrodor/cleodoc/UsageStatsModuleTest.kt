/*
 * Robolectric tests of UsageStatsModule against the shadowed AppOpsManager and UsageStatsManager.
 * Helpers set the usage-stats app op and seed per-package stats. Each test then calls a module
 * method through call or rejection and checks the resolved value or the rejection code. Access
 * comes from the app op, so each test sets that mode before it calls the module.
 */
package com.calrodor.cleodoc

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class UsageStatsModuleTest {

  /** Usage access as the device has it: MODE_DEFAULT until the user allows it in settings. */
  private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
    .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

  private fun allowUsageAccess() = usageAccess(AppOpsManager.MODE_ALLOWED)

  /**
   * Every seeded record spans 1 000 to 5 000 ms under INTERVAL_BEST, the same range the sorting
   * test queries.
   */
  private fun used(packageName: String, foregroundMs: Long, lastUsed: Long) =
    shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).addUsageStats(
      UsageStatsManager.INTERVAL_BEST,
      UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(1_000L)
        .setLastTimeStamp(5_000L).setTotalTimeInForeground(foregroundMs).setLastTimeUsed(lastUsed).build()
    )

  @Test
  fun accessFollowsTheAppOpAndSettingsOpen() {
    val usage = module<UsageStatsModule>()
    usageAccess(AppOpsManager.MODE_DEFAULT)
    // With MODE_DEFAULT the module reports no access, even though nothing was denied.
    assertEquals(false, call { usage.isUsageAccessGranted(it) })
    allowUsageAccess()
    assertEquals(true, call { usage.isUsageAccessGranted(it) })

    call { usage.openUsageAccessSettings(it) }
    // Opening settings must start an activity carrying the usage-access settings action.
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app as Application).nextStartedActivity.action)
  }

  @Test
  fun appsSortedByForegroundTime() {
    allowUsageAccess()
    used("com.example.short", 2_000L, 4_000L)
    used(app.packageName, 9_000L, 4_500L)
    // This package has zero foreground time, and the test expects it to be left out, so two rows
    // remain.
    used("com.example.idle", 0L, 3_000L)

    val apps = call { module<UsageStatsModule>().getUsageStats(1_000.0, 5_000.0, it) } as ReadableArray
    assertEquals(2, apps.size())
    val first = apps.getMap(0)!!
    assertEquals(app.packageName, first.getString("packageName"))
    assertEquals(app.packageManager.getApplicationLabel(app.applicationInfo).toString(), first.getString("appName"))
    assertEquals(9_000.0, first.getDouble("totalTimeMs"), 0.0)
    assertEquals(4_500.0, first.getDouble("lastTimeUsed"), 0.0)
    // This package is not installed, so the test expects its package name back as appName.
    assertEquals("com.example.short", apps.getMap(1)!!.getString("appName"))
  }

  @Test
  fun usageStatsRejectMissingAccessAndAnEmptyRange() {
    val usage = module<UsageStatsModule>()
    usageAccess(AppOpsManager.MODE_DEFAULT)
    assertEquals("E_USAGE_ACCESS", rejection { usage.getUsageStats(1_000.0, 5_000.0, it) })
    allowUsageAccess()
    // With access granted, an end of 1 000.2 that lies below a start of 1 000.9 gives
    // E_INVALID_RANGE.
    assertEquals("E_INVALID_RANGE", rejection { usage.getUsageStats(1_000.9, 1_000.2, it) })
  }
}
