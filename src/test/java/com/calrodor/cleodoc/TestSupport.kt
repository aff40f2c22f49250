package com.calrodor.cleodoc

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.appwidget.AppWidgetManager

/** Records what JS would receive from a module call. */
class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  /** Waits for modules that answer from another thread. */
  fun await(): RecordingPromise {
    assertTrue("promise settled", settled.await(10, TimeUnit.SECONDS))
    return this
  }

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  private fun fail(code: String?) { this.code = code; settled.countDown() }
  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
  @Deprecated("as in Promise")
  override fun reject(message: String) = fail(null)
}

val app: Context get() = RuntimeEnvironment.getApplication()

fun reactContext() = BridgeReactContext(app)

fun today(): String = LocalDate.now().toString()

fun entry(id: String, mission: String, vararg fields: Pair<String, Any>): JSONObject =
  JSONObject().put("entryId", id).put("mission", mission).apply { fields.forEach { put(it.first, it.second) } }

/** A signed-in snapshot for today with the given entries. */
fun snapshot(vararg entries: JSONObject, done: Int = 0): JSONObject = JSONObject()
  .put("userId", "user-1")
  .put("validForDayKey", today())
  .put("labels", JSONObject().put("today", "My day"))
  .put("progress", JSONObject().put("done", done).put("target", entries.size).put("streakDays", 3))
  .put("days", JSONObject().put(today(), JSONArray(entries.toList())))

fun storeSnapshot(snapshot: JSONObject) {
  app.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE).edit()
    .putString("snapshot_v1", snapshot.toString()).commit()
}

/** Places one widget the way the launcher does; it is rendered through onUpdate. */
fun placeWidget(): Int =
  shadowOf(AppWidgetManager.getInstance(app)).createWidget(AgendaWidgetProvider::class.java, R.layout.agenda_widget)
