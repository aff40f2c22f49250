/*
 * Checks the focus banner. Tapping a row's focus badge starts a session, and the widget then shows
 * its title and subtitle and a Chronometer that counts down to a check mark or, with no length,
 * shows the time elapsed. Time passing is simulated by moving the stored startedAt back and
 * refreshing, while the clocks stay as they are. The banner hides with no session or when the
 * snapshot is signed out, and tapping it launches the app's focus deep link.
 */
package com.calrodor.cleodoc

import android.app.Application
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusSessionTest {

  /**
   * Only entry a has a focus object; entry b has none.
   */
  private fun focused(focus: JSONObject) = snapshot(entry("a", "Write", "focus" to focus), entry("b", "Rest"))

  /** Minutes the banner's timer shows. */
  private fun timerMinutes(view: View) =
    (view.findViewById<Chronometer>(R.id.entry_timer)!!.base - SystemClock.elapsedRealtime()) / 60_000.0

  /** Moves the kept session's start back, as if it had begun that many minutes ago. */
  private fun startedMinutesAgo(minutes: Long) {
    val session = JSONObject(prefs().getString("focus_session", null)!!)
    // Example: 26 minutes moves startedAt back by 1,560,000 ms.
    session.put("startedAt", session.getLong("startedAt") - minutes * 60_000L)
    prefs().edit().putString("focus_session", session.toString()).commit()
    // Without this refresh the widget would keep the banner it rendered before the change.
    AgendaWidgetProvider.refreshWidgets(app)
  }

  @Test
  fun focusBadgeStartsACountdownThatEndsWithACheckMark() {
    storeSnapshot(focused(JSONObject().put("title", "Deep work").put("subtitle", "Chapter 2").put("durationMinutes", 25)))
    val id = placeWidget()
    // With no session stored, the banner row is hidden.
    assertFalse(widgetView(id).shown(R.id.entry_row))

    tapRow(id, 0, R.id.focus)
    var view = widgetView(id)
    assertEquals("Deep work", view.text(R.id.entry_title))
    assertEquals("Chapter 2", view.text(R.id.entry_subtitle))
    assertTrue(view.shown(R.id.entry_timer) && !view.shown(R.id.entry_check))
    // The countdown's base lies about the remaining 25 minutes after elapsedRealtime, so right
    // after the tap the timer reads close to 25.0.
    assertEquals(25.0, timerMinutes(view), 0.1)

    // 26 minutes is past the 25-minute length, so current reports the session done and the check
    // mark replaces the timer.
    startedMinutesAgo(26)
    view = widgetView(id)
    assertTrue(view.shown(R.id.entry_check) && !view.shown(R.id.entry_timer))
    assertEquals("✓", view.text(R.id.entry_check))
  }

  @Test
  fun focusWithoutALengthShowsTheElapsedTime() {
    storeSnapshot(focused(JSONObject().put("title", "Open session")))
    val id = placeWidget()
    tapRow(id, 0, R.id.focus)
    startedMinutesAgo(5)
    assertEquals(5.0, timerMinutes(widgetView(id)), 0.1)
  }

  @Test
  fun noFocusObjectStartsNothingAndSigningOutHidesTheBanner() {
    storeSnapshot(focused(JSONObject().put("title", "Deep work")))
    val id = placeWidget()
    // Entry b has no focus object, so the focus op stores no session.
    send(AgendaWidgetProvider.ACTION_COMPLETE, "entryId" to "b", "op" to "focus")
    assertNull(SessionState.current(app))

    tapRow(id, 0, R.id.focus)
    assertTrue(widgetView(id).shown(R.id.entry_row))
    // The session stays stored, but a signed-out snapshot alone hides the banner.
    storeSnapshot(JSONObject().put("loggedIn", false))
    AgendaWidgetProvider.refreshWidgets(app)
    assertFalse(widgetView(id).shown(R.id.entry_row))
  }

  @Test
  fun tappingTheBannerOpensTheApp() {
    storeSnapshot(focused(JSONObject().put("title", "Deep work")))
    val id = placeWidget()
    tapRow(id, 0, R.id.focus)
    // The click fires the PendingIntent from SessionState.launchPendingIntent, which Robolectric
    // records as the next started activity.
    widgetView(id).findViewById<View>(R.id.entry_row)!!.performClick()
    val started = shadowOf(app as Application).nextStartedActivity
    assertEquals("cleodoc://focus", started.dataString)
    assertEquals(app.packageName, started.`package`)
  }
}
