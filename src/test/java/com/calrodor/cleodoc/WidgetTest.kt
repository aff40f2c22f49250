/*
 * Robolectric tests that render the agenda home-screen widget from a stored JSON snapshot and
 * check its views, list rows, theme colours, links and midnight alarm. Each test stores a
 * snapshot, places a widget and then reads the widget view or a single list row. When a test
 * changes the snapshot later, it calls AgendaWidgetProvider.refreshWidgets to re-render the placed
 * widgets before reading them again. NATIVE graphics mode lets the tests read real pixels from the
 * progress ring and from row backgrounds.
 */
package com.calrodor.cleodoc

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.widget.ImageView
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

  /**
   * Shadow of the alarm manager, looked up again on each use.
   */
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  @Test
  fun rendersHeaderRingStreakAndQuickAdd() {
    storeSnapshot(snapshot(entry("a", "Walk"), entry("b", "Read"), done = 1))
    val view = widgetView(placeWidget())

    assertEquals("My day", view.text(R.id.header_title))
    assertEquals("🔥 3", view.text(R.id.streak_pill))
    assertTrue(view.shown(R.id.quick_add_button))
    // Done 1 of 2: the arc covers the right half from 12 o'clock, the track shows on the left.
    val ring = (view.findViewById<ImageView>(R.id.progress_ring)!!.drawable as BitmapDrawable).bitmap
    val colors = ThemeResolver.resolve(app, "light")
    // A snapshot with no theme key renders as light outside night mode, as the theme test shows,
    // so the light palette is the reference here.
    assertEquals(colors.titleColor, ring.getPixel(ring.width - 4, ring.height / 2))
    assertEquals(colors.trackColor, ring.getPixel(3, ring.height / 2))
  }

  @Test
  fun emptyTextForNoSnapshotSignedOutAndNothingToday() {
    val id = placeWidget()
    var view = widgetView(id)
    // With no snapshot stored, only the empty text shows, and the ring, the quick-add button and
    // the streak pill are all hidden.
    assertTrue(view.text(R.id.empty_text).endsWith("to load your agenda"))
    assertFalse(view.shown(R.id.progress_ring) || view.shown(R.id.quick_add_button) || view.shown(R.id.streak_pill))

    storeSnapshot(JSONObject().put("loggedIn", false).put("labels", JSONObject().put("signIn", "Sign in first")))
    AgendaWidgetProvider.refreshWidgets(app)
    view = widgetView(id)
    // A signed-out snapshot uses its signIn label and hides quick add.
    assertEquals("Sign in first", view.text(R.id.empty_text))
    assertFalse(view.shown(R.id.quick_add_button))

    storeSnapshot(snapshot().put("progress", JSONObject().put("streakDays", 0)))
    AgendaWidgetProvider.refreshWidgets(app)
    view = widgetView(id)
    assertEquals("Nothing scheduled today", view.text(R.id.empty_text))
    // A signed-in day with no entries still offers quick add, and a streak of 0 hides the pill.
    assertTrue(view.shown(R.id.quick_add_button))
    assertFalse(view.shown(R.id.streak_pill))
  }

  @Test
  fun themeFromSnapshotAndNightModeForAuto() {
    val id = placeWidget()
    fun titleColor(theme: String?): Int {
      storeSnapshot(snapshot(entry("a", "Walk")).apply { if (theme != null) put("theme", theme) })
      AgendaWidgetProvider.refreshWidgets(app)
      return widgetView(id).findViewById<TextView>(R.id.header_title)!!.currentTextColor
    }
    val dark = titleColor("dark")
    assertNotEquals(dark, titleColor("light"))
    // Without a theme key the widget follows the configuration: light colours by day, and the dark
    // colours once +night is set.
    assertEquals(titleColor("light"), titleColor(null))
    RuntimeEnvironment.setQualifiers("+night")
    assertEquals(dark, titleColor(null))
  }

  @Test
  fun listsOpenAndDoneRowsWithGoalColoursAndFocusBadges() {
    storeSnapshot(snapshot(
      entry("a", "Walk", "sub" to "10 min", "goalColor" to "#FF0000", "focus" to JSONObject().put("title", "Walk")),
      entry("b", "Read", "completed" to true, "focus" to JSONObject()),
      entry("c", ""),
      entry("d", "Stretch", "sub" to JSONObject.NULL)
    ))
    val widgetId = placeWidget()
    // Four entries give three rows because the entry with an empty title is dropped, so Stretch
    // becomes row 2.
    assertEquals(3, listFactory().count)
    val light = ThemeResolver.resolve(app, "light")

    val open = listRow(widgetId, 0)
    assertEquals("●", open.text(R.id.marker))
    // The open row's marker takes its goalColor of #FF0000 as opaque red, 0xFFFF0000.
    assertEquals(0xFFFF0000.toInt(), open.findViewById<TextView>(R.id.marker)!!.currentTextColor)
    assertEquals("10 min", open.text(R.id.sub))
    assertTrue(open.shown(R.id.focus))

    val done = listRow(widgetId, 1)
    assertEquals("✓", done.text(R.id.marker))
    val title = done.findViewById<TextView>(R.id.title)!!.text as Spanned
    assertEquals(1, title.getSpans(0, title.length, StrikethroughSpan::class.java).size)
    assertEquals(light.completedColor, done.findViewById<TextView>(R.id.title)!!.currentTextColor)
    // The done row, whose focus object is empty, shows no badge.
    assertFalse(done.shown(R.id.focus))

    val plain = listRow(widgetId, 2)
    assertEquals("Stretch", plain.text(R.id.title))
    // A JSON null sub hides the sub line, and an entry with no focus key hides the badge.
    assertFalse(plain.shown(R.id.sub) || plain.shown(R.id.focus))
    // The themed background is the row's, also when its sub line is hidden.
    fun pixel(drawable: Any?) = (drawable as BitmapDrawable).bitmap.getPixel(0, 0)
    assertEquals(pixel(app.getDrawable(light.rowBackground)), pixel(plain.background))

    // The dark theme marks open rows with its accent instead of the goal colour.
    storeSnapshot(snapshot(entry("a", "Walk", "goalColor" to "#FF0000")).put("theme", "dark"))
    val accent = ThemeResolver.resolve(app, "dark").accentColor
    // listRow reflects the newly stored snapshot with no refreshWidgets call in between.
    assertEquals(accent, listRow(widgetId, 0).findViewById<TextView>(R.id.marker)!!.currentTextColor)
  }

  @Test
  fun otherDayKeyFallsBackToValidForDayKey() {
    val day = LocalDate.now().minusDays(1).toString()
    storeSnapshot(JSONObject().put("userId", "u").put("validForDayKey", day)
      .put("progress", JSONObject().put("done", 1).put("target", 5))
      .put("days", JSONObject().put(day, JSONArray().put(entry("y", "Yesterday's walk")))))
    val widgetId = placeWidget()
    // No list is stored under today's key, so the rows come from the day named by validForDayKey.
    assertEquals(1, listFactory().count)
    assertEquals("Yesterday's walk", listRow(widgetId, 0).text(R.id.title))
  }

  @Test
  fun rolloverAlarmAtNextMidnightRerendersAndIsCancelledWithTheLastWidget() {
    val id = placeWidget()
    val alarm = alarms.peekNextScheduledAlarm()!!
    val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The rollover fires 3 s after the next local midnight, so placing a widget on any day
    // schedules the next day at 00:00:03 in the system zone.
    assertEquals(midnight + 3_000L, alarm.triggerAtMs)

    storeSnapshot(snapshot().put("labels", JSONObject().put("today", "New day")))
    alarm.operation!!.send()
    // The alarm's PendingIntent is delivered on the main looper, so that looper must be idled
    // before the widget is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("New day", widgetView(id).text(R.id.header_title))

    send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
    // Disabling the last widget cancels the pending rollover alarm.
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun headerBrandAndQuickAddOpenTheApp() {
    storeSnapshot(snapshot(entry("a", "Walk")))
    val view = widgetView(placeWidget())
    val links = mapOf(
      R.id.header_title to "cleodoc://agenda",
      R.id.brand_button to "cleodoc://agenda",
      R.id.quick_add_button to "cleodoc://agenda?quickAdd=1"
    )
    for ((id, link) in links) {
      view.findViewById<android.view.View>(id)!!.performClick()
      val started = shadowOf(app as Application).nextStartedActivity
      assertEquals(link, started.dataString)
      // Each click starts an activity limited to this app's package, with the link as its data.
      assertEquals(app.packageName, started.`package`)
    }
  }
}
