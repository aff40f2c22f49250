/*
 * Checks how taps on the widget record completions and feels, and how WidgetBridgeModule hands
 * that data to JS. Each test stores a snapshot from TestSupport in the kleio_widget preferences,
 * places a widget, and then taps rows or buttons or sends broadcasts. It then reads back the
 * preferences, the widget.db completions table and the rendered widget view. Robolectric gives
 * each test a new application, so the preferences and the database start empty.
 */
package com.calrodor.cleodoc

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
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
class CompletionTest {

  /**
   * The emoji is the first character of the key, so "calm" yields "c", the text the first feel
   * button shows at the end of the first test.
   */
  private fun feel(key: String) = JSONObject().put("key", key).put("emoji", key.take(1))

  /**
   * The "[]" default makes a missing queue read as empty.
   */
  private fun pendingFeels() = JSONArray(prefs().getString("pending_feels", "[]"))

  /** (id, user id) of each stored completion. */
  private fun completions(): List<Pair<String, String>> =
    SQLiteDatabase.openDatabase(app.getDatabasePath("widget.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
      db.rawQuery("SELECT id, user_id FROM completions", null).use { rows ->
        generateSequence { if (rows.moveToNext()) rows.getString(0) to rows.getString(1) else null }.toList()
      }
    }

  /**
   * Idling the main looper runs what the click posted, so the provider has re-rendered before the
   * assertions.
   */
  private fun tap(widgetId: Int, viewId: Int) {
    widgetView(widgetId).findViewById<View>(viewId)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun completingFromTheRowRecordsOnceAndLeavesTheFeelPrompt() {
    // Entry a carries a completionNote and entry b does not; progress starts at done 0 with target
    // 2.
    storeSnapshot(snapshot(entry("a", "Walk", "completionNote" to "walked"), entry("b", "Read"))
      .put("feelOptions", JSONArray().put(feel("calm"))))
    val id = placeWidget()
    tapRow(id, 0, R.id.row)

    val stored = completions()
    // The user id comes from the snapshot's userId, which TestSupport sets to user-1.
    assertEquals(listOf("user-1"), stored.map { it.second })
    val snapshot = JSONObject(prefs().getString("snapshot_v1", null)!!)
    val walk = snapshot.getJSONObject("days").getJSONArray(today()).getJSONObject(0)
    assertTrue(walk.getBoolean("completed"))
    // After completion the snapshot marks the entry completed, drops its completionNote and raises
    // done from 0 to 1.
    assertFalse(walk.has("completionNote"))
    assertEquals(1, snapshot.getJSONObject("progress").getInt("done"))
    // pending_feel points at the new completion's id, which makes the widget show the feel prompt.
    assertEquals(stored[0].first, JSONObject(prefs().getString("pending_feel", null)!!).getString("completionId"))
    assertEquals("c", widgetView(id).text(R.id.feel_button_1))

    // The test expects neither a repeat tap on the completed row nor a tap on row b to add a
    // completion.
    tapRow(id, 0, R.id.row)
    tapRow(id, 1, R.id.row)
    assertEquals(1, completions().size)
  }

  @Test
  fun aFeelThenARatingLandOnTheLatestQueuedFeel() {
    storeSnapshot(snapshot(entry("a", "Walk")).put("feelOptions", JSONArray().put(feel("calm")).put(feel("tired"))))
    // The queue already holds a feel keyed "old" for c1, and pending_feel also points at c1.
    prefs().edit()
      .putString("pending_feels", JSONArray().put(JSONObject().put("completionId", "c1").put("key", "old")).toString())
      .putString("pending_feel", JSONObject().put("completionId", "c1").toString()).commit()
    val id = placeWidget()

    // The second button maps to the second feel option, "tired", which is appended at index 1
    // rather than replacing the older feel.
    tap(id, R.id.feel_button_2)
    assertEquals("tired", pendingFeels().getJSONObject(1).getString("key"))
    // After a feel, the same buttons turn into a rating scale from 1 to 5.
    assertEquals("1", widgetView(id).text(R.id.feel_button_1))
    assertEquals("5", widgetView(id).text(R.id.feel_button_5))

    // The test expects an align value of 6 to leave the prompt shown.
    send(AgendaWidgetProvider.ACTION_ALIGN, AgendaWidgetProvider.EXTRA_COMPLETION_ID to "c1", AgendaWidgetProvider.EXTRA_ALIGN to 6)
    assertTrue(widgetView(id).shown(R.id.prompt_row))

    // The rating lands only on the newest queued feel for c1, index 1, and the prompt then hides.
    tap(id, R.id.feel_button_4)
    assertFalse(pendingFeels().getJSONObject(0).has("align"))
    assertEquals(4, pendingFeels().getJSONObject(1).getInt("align"))
    assertFalse(widgetView(id).shown(R.id.prompt_row))
  }

  @Test
  fun writeSnapshotStoresRendersAndCountsWidgets() {
    val bridge = module<WidgetBridgeModule>()
    // With no widget placed, writeSnapshot resolves 0, the number of widgets it reached.
    assertEquals(false, call { bridge.hasWidgetInstalled(it) })
    assertEquals(0, call { bridge.writeSnapshot(snapshot().toString(), it) })

    val id = placeWidget()
    // pending_feel is seeded here so the test can show that writeSnapshot clears it.
    prefs().edit().putString("pending_feel", JSONObject().put("completionId", "c1").toString()).commit()
    val json = snapshot(entry("a", "Walk")).put("labels", JSONObject().put("today", "Bridge day"))
    assertEquals(1, call { bridge.writeSnapshot(json.toString(), it) })
    assertEquals("Bridge day", widgetView(id).text(R.id.header_title))
    assertNull(prefs().getString("pending_feel", null))
    assertEquals(true, call { bridge.hasWidgetInstalled(it) })

    // storeSnapshot writes the preferences without rendering, so the title changes only after
    // updateWidget.
    storeSnapshot(json.put("labels", JSONObject().put("today", "Later")))
    assertEquals(true, call { bridge.updateWidget(it) })
    assertEquals("Later", widgetView(id).text(R.id.header_title))
  }

  @Test
  fun pendingFeelsAreReadAndCleared() {
    val bridge = module<WidgetBridgeModule>()
    assertEquals("[]", call { bridge.getPendingFeels(it) })
    // An ACTION_FEEL broadcast queues the feel that getPendingFeels then returns as a JSON string.
    send(AgendaWidgetProvider.ACTION_FEEL, AgendaWidgetProvider.EXTRA_COMPLETION_ID to "c1", AgendaWidgetProvider.EXTRA_FEEL_KEY to "calm")
    assertEquals("calm", JSONArray(call { bridge.getPendingFeels(it) } as String).getJSONObject(0).getString("key"))
    assertEquals(true, call { bridge.clearPendingFeels(it) })
    assertEquals("[]", call { bridge.getPendingFeels(it) })
  }

  @Test
  fun debugCallsReportWhatTheDatabaseHolds() {
    val bridge = module<WidgetBridgeModule>()
    // probe runs before any write, so the database file does not exist yet.
    assertFalse((call { bridge.debugDbProbe(it) } as ReadableMap).getBoolean("dbExists"))

    val inserted = call { bridge.debugInsertCompletion("user-2", "note", it) }
    assertEquals(listOf(inserted to "user-2"), completions())
    val probe = call { bridge.debugDbProbe(it) } as ReadableMap
    assertTrue(probe.getBoolean("tableExists"))
    assertEquals(1, probe.getInt("count"))

    // writeTest deletes its own row, so the count stays at 1.
    assertTrue((call { bridge.debugDbWriteTest(it) } as ReadableMap).getBoolean("ok"))
    assertEquals(1, (call { bridge.debugDbProbe(it) } as ReadableMap).getInt("count"))
  }
}
