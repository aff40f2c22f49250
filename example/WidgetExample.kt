// Example: the hosts' part of one run, and no more, under Robolectric (sdk 35). The launcher
// places one widget, React Native takes the modules from CleodocPackage, JS writes a snapshot for
// today through WidgetBridge.writeSnapshot, and this prints what the widget then shows.
// Run: mvn -q test -Dtest=WidgetExample
package example

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calrodor.cleodoc.AgendaWidgetProvider
import com.calrodor.cleodoc.AgendaWidgetService
import com.calrodor.cleodoc.CleodocPackage
import com.calrodor.cleodoc.R
import com.calrodor.cleodoc.RecordingPromise
import com.calrodor.cleodoc.WidgetBridgeModule
import com.facebook.react.bridge.BridgeReactContext
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class WidgetExample {
  @Test
  fun run() {
    // Robolectric's application context is what the widget manager, the bridge module and the
    // service below all share.
    val app = RuntimeEnvironment.getApplication()
    // The shadow of the widget manager acts as the launcher: it can place widgets and hand back
    // the views they currently show.
    val launcher = shadowOf(AppWidgetManager.getInstance(app))
    // createWidget binds a new widget of this provider and layout, and its returned id is used to
    // look the widget up again.
    val widgetId = launcher.createWidget(AgendaWidgetProvider::class.java, R.layout.agenda_widget)
    // single() throws unless the package yields exactly one WidgetBridgeModule.
    val bridge = CleodocPackage().createNativeModules(BridgeReactContext(app))
      .filterIsInstance<WidgetBridgeModule>().single()

    val today = LocalDate.now()
    // Both validForDayKey and the days key use today's ISO date, so they match the LocalDate.now()
    // above. The first entry is completed, and the second carries a goal colour and a focus block.
    val snapshot = """{"userId": "demo", "validForDayKey": "$today", "theme": "light",
      "labels": {"today": "Today"}, "progress": {"done": 1, "target": 2, "streakDays": 4},
      "days": {"$today": [
        {"entryId": "e1", "mission": "Morning walk", "sub": "20 min", "completed": true},
        {"entryId": "e2", "mission": "Read a chapter", "goalColor": "#2E7D32",
         "focus": {"title": "Reading", "durationMinutes": 25}}]}}"""
    val promise = RecordingPromise()
    bridge.writeSnapshot(snapshot, promise)
    println("writeSnapshot resolved: ${promise.await().value}")

    // The view is taken only after the write, so it shows whatever update that write produced.
    val widget = launcher.getViewFor(widgetId)
    println("title: ${widget.findViewById<TextView>(R.id.header_title)!!.text}")
    println("streak: ${widget.findViewById<TextView>(R.id.streak_pill)!!.text}")
    println("ring:")
    // The cast fails if the ring is drawn as anything but a BitmapDrawable.
    val ring = (widget.findViewById<ImageView>(R.id.progress_ring)!!.drawable as BitmapDrawable).bitmap
    // The loop prints only every second pixel row.
    for (y in 0 until ring.height step 2) {
      println((0 until ring.width).joinToString("") { x ->
        val alpha = ring.getPixel(x, y) ushr 24
        // For 0xFF2E7D32 the green byte is 0x7D (125), which is not above 150, so the pixel prints
        // as "#".
        val green = (ring.getPixel(x, y) shr 8) and 0xFF
        if (alpha < 128) " " else if (green > 150) "." else "#"
      })
    }

    val rows = Robolectric.buildService(AgendaWidgetService::class.java).create().get()
      .onGetViewFactory(Intent()).apply { onDataSetChanged() }
    for (i in 0 until rows.count) {
      // apply inflates each row's RemoteViews against a FrameLayout parent.
      val row = rows.getViewAt(i).apply(app, FrameLayout(app))
      val shown = listOf(R.id.marker, R.id.title, R.id.sub, R.id.focus)
        .map { row.findViewById<TextView>(it)!! }.filter { it.visibility == View.VISIBLE }
      println("row: " + shown.joinToString("  ") { it.text })
    }
  }
}
