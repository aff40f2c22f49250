/*
 * Keeps at most one focus session, as a JSON string under focus_session in the kleio_widget
 * preferences. startFocus overwrites that string and then refreshes every widget, so the banner
 * appears without waiting for the next update. current reads the string back and works out the
 * done and elapsed state from the wall clock on each call, so no timer has to run for the session
 * to end. launchPendingIntent builds the tap target that opens the app on its focus deep link.
 */
package com.calrodor.cleodoc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/** The focus session started from the widget, kept in the "kleio_widget" preferences. */
object SessionState {

    private const val KEY = "focus_session"

    class Session(
        val title: String,
        val subtitle: String,
        val isDone: Boolean,
        val isElapsed: Boolean,
        val elapsedMillis: Long,
        val endAtMillis: Long
    )

    /** Starts a session from an entry's focus object; without durationMinutes it counts up. */
    fun startFocus(context: Context, focus: JSONObject) {
        val session = JSONObject()
            .put("title", focus.optString("title"))
            .put("subtitle", focus.optString("subtitle"))
            .put("durationMs", focus.optLong("durationMinutes") * 60_000L)
            .put("startedAt", System.currentTimeMillis())
        /**
         * commit writes synchronously, so the refresh below already reads the new session.
         */
        context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE).edit()
            .putString(KEY, session.toString()).commit()
        AgendaWidgetProvider.refreshWidgets(context)
    }

    /** The kept session, or null when there is none. */
    fun current(context: Context): Session? {
        val raw = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        val session = try {
            JSONObject(raw)
        } catch (_: Exception) {
            // A string that is not valid JSON counts as no session.
            return null
        }
        val now = System.currentTimeMillis()
        val startedAt = session.optLong("startedAt")
        val durationMs = session.optLong("durationMs")
        val endAt = startedAt + durationMs
        // Example: startedAt 0 with durationMs 1,500,000 gives endAt 1,500,000, and at now
        // 1,600,000 isDone is true. With durationMs 0, isDone stays false and isElapsed is true.
        return Session(
            title = session.optString("title"),
            subtitle = session.optString("subtitle"),
            isDone = durationMs > 0 && now >= endAt,
            isElapsed = durationMs <= 0,
            elapsedMillis = now - startedAt,
            endAtMillis = endAt
        )
    }

    /** Opens the app's focus screen. */
    fun launchPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("cleodoc://focus")).apply {
            // setPackage keeps the view intent inside this app, and FocusSessionTest checks that
            // package.
            setPackage(context.packageName)
        }
        // Android 12 and later require a mutability flag on a PendingIntent. FLAG_UPDATE_CURRENT
        // makes a later call with the same request code update the PendingIntent that already
        // exists.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
