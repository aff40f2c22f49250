package com.calrodor.cleodoc

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what JS would receive from a module call. */
class RecordingPromise : Promise {
  /**
   * The latch counts only once: the first resolve or reject releases await, and later calls change
   * the fields without waking anything.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var rejected = false
  var code: String? = null

  /** Waits for modules that answer from another thread. */
  fun await(): RecordingPromise {
    // The test fails if the module has not settled within 10 seconds.
    assertTrue("promise settled", settled.await(10, TimeUnit.SECONDS))
    return this
  }

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  /**
   * Every reject overload ends up here; the overloads that carry no code record null.
   */
  private fun fail(code: String?) { this.code = code; rejected = true; settled.countDown() }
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

/**
 * A getter, so each read returns the application of the test that is running.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Each call makes a new context. A test that needs onHostResume must hand that same context to
 * module.
 */
fun reactContext() = BridgeReactContext(app)

/** The package's module of type T, as React Native creates it. */
inline fun <reified T> module(context: BridgeReactContext = reactContext()): T =
  CleodocPackage().createNativeModules(context).filterIsInstance<T>().single()

/** Calls a module method and returns what JS receives; a rejection fails. */
fun call(method: (Promise) -> Unit): Any? =
  RecordingPromise().also(method).await().also { assertFalse("rejected with ${it.code}", it.rejected) }.value

/** Calls a module method and returns the code it rejects with. */
fun rejection(method: (Promise) -> Unit): String? = RecordingPromise().also(method).await().code

/**
 * ISO yyyy-MM-dd, the same form the snapshot uses for its day keys.
 */
fun today(): String = LocalDate.now().toString()

/**
 * Later fields overwrite earlier keys, entryId and mission included.
 */
fun entry(id: String, mission: String, vararg fields: Pair<String, Any>): JSONObject =
  JSONObject().put("entryId", id).put("mission", mission).apply { fields.forEach { put(it.first, it.second) } }

/** A signed-in snapshot for today with the given entries. */
fun snapshot(vararg entries: JSONObject, done: Int = 0): JSONObject = JSONObject()
  .put("userId", "user-1")
  .put("validForDayKey", today())
  .put("labels", JSONObject().put("today", "My day"))
  .put("progress", JSONObject().put("done", done).put("target", entries.size).put("streakDays", 3))
  .put("days", JSONObject().put(today(), JSONArray(entries.toList())))

fun prefs() = app.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)

fun storeSnapshot(snapshot: JSONObject) {
  // commit is synchronous, but nothing renders here; tests call refreshWidgets or updateWidget to
  // show the snapshot.
  prefs().edit().putString("snapshot_v1", snapshot.toString()).commit()
}

/** A launcher tap or system broadcast, delivered to the provider as Android does. */
fun send(action: String, vararg extras: Pair<String, Any>) {
  val intent = Intent(app, AgendaWidgetProvider::class.java).setAction(action)
  // Ints stay Int extras, and every other value becomes a String extra, so the true of a Boolean
  // arrives as the string "true".
  extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
  // onReceive runs synchronously on a new provider instance, the way the system creates one for
  // each broadcast.
  AgendaWidgetProvider().onReceive(app, intent)
}

/** Places one widget the way the launcher does; it is rendered through onUpdate. */
fun placeWidget(): Int =
  shadowOf(AppWidgetManager.getInstance(app)).createWidget(AgendaWidgetProvider::class.java, R.layout.agenda_widget)

/** What the launcher shows for the widget now. */
fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun View.shown(id: Int): Boolean = findViewById<View>(id)!!.visibility == View.VISIBLE

/** The list's factory, as the launcher binds AgendaWidgetService, after a data change. */
fun listFactory(): RemoteViewsService.RemoteViewsFactory =
  Robolectric.buildService(AgendaWidgetService::class.java).create().get()
    .onGetViewFactory(Intent()).apply { onDataSetChanged() }

/** A row as the widget's list shows it: a collection child, hosted in that list. */
fun listRow(widgetId: Int, position: Int): View {
  // The row is inflated into the widget's real list, so its clicks can reach the list's template
  // intent.
  val list = widgetView(widgetId).findViewById<ListView>(R.id.agenda_list)!!
  val row = listFactory().getViewAt(position)
    .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list)
  // The adapter always serves this one row at position 0, whatever position the factory produced
  // it for.
  list.adapter = object : BaseAdapter() {
    override fun getCount() = 1
    override fun getItem(position: Int) = row
    override fun getItemId(position: Int) = 0L
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = row
  }
  // Measure and layout give the list a child view, which performItemClick needs.
  list.measure(0, 0)
  list.layout(0, 0, 400, 400)
  return row
}

/** Taps a row (viewId R.id.row) or its focus badge; the filled-in broadcast reaches the provider. */
fun tapRow(widgetId: Int, position: Int, viewId: Int) {
  val row = listRow(widgetId, position)
  if (viewId == R.id.row) {
    // A row tap goes through the list at position 0, where the template intent and the row's
    // fill-in combine into one broadcast; the focus badge is clicked directly.
    val list = row.parent as ListView
    list.performItemClick(row, 0, 0L)
  } else {
    row.findViewById<View>(viewId)!!.performClick()
  }
  // Idling delivers the broadcast and the provider's re-render before the test reads the widget.
  shadowOf(Looper.getMainLooper()).idle()
}
