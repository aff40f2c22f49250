/*
 * Drives a home-screen agenda widget from a JSON snapshot kept in shared preferences.
 * refreshWidgets and onUpdate render each instance through renderWidget, which reads the snapshot,
 * picks the day with todayKey and counts progress. It then binds the header, progress ring, streak
 * pill, list adapter, feel/alignment prompt and current-session banner. Taps come back as
 * broadcasts to onReceive: row taps either start a focus session or complete an entry, which
 * writes the changed snapshot and a pending_feel record; the feel and alignment buttons then
 * update pending_feel and the pending_feels queue. The three store functions commit their writes
 * before calling refreshWidgets, so the re-render reads the new state. A rollover alarm a few
 * seconds after local midnight re-renders so the day key flips; it is armed on enable, update and
 * refresh, and cancelled when the last instance is disabled.
 */
package com.calrodor.cleodoc

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.ZonedDateTime
import widgetdata.WidgetDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance state; the overrides only forward framework callbacks to companion functions
 * that read shared preferences on each call.
 */
class AgendaWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Action strings that the PendingIntents below put on broadcasts and that onReceive
         * switches on; both sides must keep the same values.
         */
        const val ACTION_COMPLETE = "com.calrodor.cleodoc.WIDGET_COMPLETE"
        const val ACTION_FEEL = "com.calrodor.cleodoc.WIDGET_FEEL"
        const val ACTION_ALIGN = "com.calrodor.cleodoc.WIDGET_ALIGN"
        /**
         * Extra keys written by feelPendingIntent and alignPendingIntent and read back in
         * onReceive.
         */
        const val EXTRA_COMPLETION_ID = "completionId"
        const val EXTRA_FEEL_KEY = "feelKey"
        const val EXTRA_ALIGN = "alignRating"

        /**
         * Request code shared by the create and lookup calls in rolloverPendingIntent, so both
         * address the same PendingIntent.
         */
        private const val ROLLOVER_REQUEST = 1

        /** Broadcast that flips the widget to the new day shortly after midnight. */
        private const val ACTION_ROLLOVER = "com.calrodor.cleodoc.WIDGET_ROLLOVER"

        /**
         * Five button slots reused by both prompt modes in bindFeelRow; a slot's index gives the
         * alignment rating (index + 1) and offsets the feel and align request codes.
         */
        private val feelButtonIds = intArrayOf(
            R.id.feel_button_1,
            R.id.feel_button_2,
            R.id.feel_button_3,
            R.id.feel_button_4,
            R.id.feel_button_5
        )

        /**
         * Ids of every placed instance of this provider; an empty array when none is placed, so
         * loops over it do nothing.
         */
        private fun getWidgetIds(context: Context, manager: AppWidgetManager): IntArray {
            return manager.getAppWidgetIds(
                ComponentName(context, AgendaWidgetProvider::class.java)
            )
        }

        private fun agendaPendingIntent(context: Context): PendingIntent {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("cleodoc://agenda")).apply {
                    // Limits the deep link to activities of this package.
                    setPackage(context.packageName)
                }

            // FLAG_IMMUTABLE because nothing fills this intent in; FLAG_UPDATE_CURRENT keeps the
            // stored intent in step with the one built here.
            return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /** Opens the agenda with the quickAdd deep-link parameter. Distinct
         *  request code so it coexists with the agenda pending intent. */
        private fun quickAddPendingIntent(context: Context): PendingIntent {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("cleodoc://agenda?quickAdd=1")).apply {
                    setPackage(context.packageName)
                }

            return PendingIntent.getActivity(
                context,
                2,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /** Mutable template for list row clicks; each row fills in its own extras. */
        private fun completePendingIntent(context: Context): PendingIntent {
            // One template under one request code serves all rows; FLAG_MUTABLE is what lets the
            // row fill-in intents merge in the entryId and op extras that onReceive reads.
            val intent = Intent(context, AgendaWidgetProvider::class.java)
            intent.action = ACTION_COMPLETE
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Returns (done, target) for a day key. For the snapshot's own day it trusts the progress
         * object, which completeSnapshotEntry bumps. For any other day it counts entries whose
         * completed flag is true and uses the entry count as the target. Example: a three-entry
         * day with one completed gives (1, 3); a key absent from days gives (0, 0).
         */
        private fun dayProgress(snapshot: JSONObject, dayKey: String): Pair<Int, Int> {
            if (dayKey == snapshot.optString("validForDayKey")) {
                val progress = snapshot.optJSONObject("progress")
                return Pair(
                    progress?.optInt("done") ?: 0,
                    progress?.optInt("target") ?: 0
                )
            }
            val days = snapshot.optJSONObject("days")
            val day = days?.optJSONArray(dayKey)
            if (day != null) {
                var done = 0
                for (i in 0 until day.length()) {
                    val entry = day.optJSONObject(i)
                    if (entry != null && entry.optBoolean("completed", false)) done++
                }
                return Pair(done, day.length())
            }
            return Pair(0, 0)
        }

        /**
         * Parses snapshot_v1 and returns null when it is missing or not valid JSON, which
         * renderWidget treats as no agenda loaded yet.
         */
        private fun loadSnapshot(context: Context): JSONObject? {
            val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
            val raw = prefs.getString("snapshot_v1", null) ?: return null
            return try {
                JSONObject(raw)
            } catch (_: Exception) {
                null
            }
        }

        /** Day key to show: today if the snapshot has it, else the snapshot's own day. */
        fun todayKey(snap: JSONObject): String {
            // ISO date of the device's current local day, the same form checked as a key in days;
            // when that key is absent the widget keeps showing the snapshot's own day, for example
            // after midnight before a newer snapshot is written.
            val today = LocalDate.now().toString()
            val days = snap.optJSONObject("days")
            if (days != null && days.has(today)) {
                return today
            }
            return snap.optString("validForDayKey")
        }

        /**
         * Number of placed instances, counted from the same id lookup that refreshWidgets loops
         * over.
         */
        fun getWidgetCount(context: Context): Int {
            val manager = AppWidgetManager.getInstance(context)
            return getWidgetIds(context, manager).size
        }

        /**
         * Rebuilds one instance's whole RemoteViews from the current snapshot; every element is
         * set on each call because updateAppWidget replaces the previous views.
         */
        private fun renderWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.agenda_widget)

            val snapshot = loadSnapshot(context)
            // These defaults cover a missing snapshot; emptyText is a val assigned exactly once on
            // each of the three branches below.
            var title = "WeSelf"
            val emptyText: String
            var hasData = false
            var done = 0
            var target = 0
            var streakDays = 0
            if (snapshot != null) {
                val labels = snapshot.optJSONObject("labels")
                // loggedIn defaults to true, so a snapshot without the field is rendered as signed
                // in.
                if (snapshot.optBoolean("loggedIn", true)) {
                    hasData = true
                    val progress = dayProgress(snapshot, todayKey(snapshot))
                    done = progress.first
                    target = progress.second
                    // The streak comes from the progress object whatever day todayKey picked.
                    streakDays = snapshot.optJSONObject("progress")?.optInt("streakDays") ?: 0
                    title = labels?.optString("today")?.takeIf { it.isNotBlank() } ?: "Today"
                    emptyText = labels?.optString("allClear")?.takeIf { it.isNotBlank() }
                        ?: "Nothing scheduled today"
                } else {
                    // Signed out keeps the default title unless a non-blank today label exists,
                    // and hasData stays false so the data elements below are hidden.
                    labels?.optString("today")?.takeIf { it.isNotBlank() }?.let { title = it }
                    emptyText = labels?.optString("signIn")?.takeIf { it.isNotBlank() }
                        ?: "Open WeSelf to sign in"
                }
            } else {
                emptyText = "Open WeSelf to load your agenda"
            }

            // Called with the snapshot even when it is null, so the signed-out and empty states
            // get colours too.
            val theme = ThemeResolver.themeName(snapshot)
            val colors = ThemeResolver.resolve(context, theme)

            views.setInt(R.id.widget_root, "setBackgroundResource", colors.widgetBackgroundRes)
            views.setTextViewText(R.id.header_title, title)
            views.setTextColor(R.id.header_title, colors.mutedColor)
            views.setTextViewText(R.id.empty_text, emptyText)
            views.setTextColor(R.id.empty_text, colors.bodyColor)
            views.setTextColor(R.id.quick_add_button, colors.titleColor)

            // Ring and quick-add button share one visibility: both show only for signed-in data.
            val visibility = if (hasData) View.VISIBLE else View.GONE
            views.setViewVisibility(R.id.progress_ring, visibility)
            views.setViewVisibility(R.id.quick_add_button, visibility)
            if (hasData) {
                views.setImageViewBitmap(
                    R.id.progress_ring,
                    progressRingBitmap(context, done, target, colors)
                )
            }

            // Streak pill is hidden when there is no streak or no signed-in data.
            if (hasData && streakDays > 0) {
                views.setViewVisibility(R.id.streak_pill, View.VISIBLE)
                views.setTextViewText(R.id.streak_pill, "🔥 $streakDays")
                views.setTextColor(R.id.streak_pill, colors.subtitleColor)
                views.setInt(
                    R.id.streak_pill,
                    "setBackgroundResource",
                    colors.pillBackgroundRes
                )
            } else {
                views.setViewVisibility(R.id.streak_pill, View.GONE)
            }

            val serviceIntent = Intent(context, AgendaWidgetService::class.java).apply {
                // Per-widget data URI so each widget instance gets its own
                // list factory instead of sharing one by filterEquals.
                data = Uri.parse(
                    "cleodoc-widget://list/$widgetId"
                )
            }

            // Rows come from AgendaWidgetService; when its adapter is empty, the empty_text view
            // with the message chosen above is shown instead.
            views.setRemoteAdapter(R.id.agenda_list, serviceIntent)
            views.setEmptyView(R.id.agenda_list, R.id.empty_text)
            // Row taps become ACTION_COMPLETE broadcasts built from the mutable template, while
            // header and brand both open the agenda.
            views.setPendingIntentTemplate(R.id.agenda_list, completePendingIntent(context))
            views.setOnClickPendingIntent(R.id.header_title, agendaPendingIntent(context))
            views.setOnClickPendingIntent(R.id.brand_button, agendaPendingIntent(context))
            views.setOnClickPendingIntent(R.id.quick_add_button, quickAddPendingIntent(context))

            // Prompt row and session banner are bound last, and each hides itself when hasData is
            // false.
            bindFeelRow(context, views, snapshot, hasData, colors)

            bindCurrentEntry(context, views, hasData, colors)

            // updateAppWidget pushes the views; notifyAppWidgetViewDataChanged then makes the list
            // reload its rows, so a completed entry or changed snapshot shows up.
            manager.updateAppWidget(widgetId, views)
            manager.notifyAppWidgetViewDataChanged(widgetId, R.id.agenda_list)
        }

        /** Banner for the current session: a countdown or elapsed timer,
         *  or a check mark once done. Hidden when signed out or when
         *  there is no session. */
        private fun bindCurrentEntry(
            context: Context,
            views: RemoteViews,
            hasData: Boolean,
            colors: ThemeResolver.ThemeColors
        ) {
            // SessionState is consulted only with signed-in data; a null session hides the whole
            // banner.
            val session = if (hasData) SessionState.current(context) else null
            if (session == null) {
                views.setViewVisibility(R.id.entry_row, View.GONE)
                return
            }

            views.setViewVisibility(R.id.entry_row, View.VISIBLE)
            views.setInt(R.id.entry_row, "setBackgroundResource", colors.pillBackgroundRes)
            views.setTextViewText(R.id.entry_title, session.title)
            views.setTextColor(R.id.entry_title, colors.titleColor)
            views.setTextViewText(R.id.entry_subtitle, session.subtitle)
            views.setTextColor(R.id.entry_subtitle, colors.subtitleColor)
            views.setTextColor(R.id.entry_timer, colors.mutedColor)
            views.setTextColor(R.id.entry_check, colors.mutedColor)
            if (session.isDone) {
                views.setViewVisibility(R.id.entry_timer, View.GONE)
                views.setViewVisibility(R.id.entry_check, View.VISIBLE)
                views.setTextViewText(R.id.entry_check, "✓")
            } else {
                views.setViewVisibility(R.id.entry_check, View.GONE)
                views.setViewVisibility(R.id.entry_timer, View.VISIBLE)
                // The chronometer runs on the elapsedRealtime clock, and the value shown is base
                // minus now. Example: a session ending in 5 minutes gives base = now + 300000 ms,
                // and counting down shows 05:00 falling. For an elapsed session the base carries
                // the elapsed time and the chronometer is not started, so it shows the value from
                // render time.
                val valueMillis = if (session.isElapsed) session.elapsedMillis
                    else session.endAtMillis - System.currentTimeMillis()
                views.setChronometer(R.id.entry_timer, SystemClock.elapsedRealtime() + valueMillis, null, !session.isElapsed)
                views.setChronometerCountDown(R.id.entry_timer, true)
            }
            views.setOnClickPendingIntent(R.id.entry_row, SessionState.launchPendingIntent(context, 7310))
        }

        /** Rollover broadcast; with create = false only an existing one is returned. */
        private fun rolloverPendingIntent(context: Context, create: Boolean): PendingIntent? {
            val intent = Intent(context, AgendaWidgetProvider::class.java).apply {
                action = ACTION_ROLLOVER
            }
            // Both modes use the same action and request code, so the lookup finds the alarm's
            // PendingIntent. With create = false, FLAG_NO_CREATE returns null when none exists,
            // which lets cancelRolloverAlarm return without cancelling anything.
            val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getBroadcast(context, ROLLOVER_REQUEST, intent, flags)
        }

        /**
         * Arms one alarm for just after the next local midnight; re-arming replaces the earlier
         * alarm because the PendingIntent is the same. Example: at 22:15 the trigger is 00:00:03
         * of the next day in the device zone. RTC does not wake a sleeping device, so the flip
         * happens at the next wake after that time.
         */
        private fun scheduleRolloverAlarm(context: Context) {
            val manager =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pending = rolloverPendingIntent(context, true) ?: return
            val now = ZonedDateTime.now()
            // atStartOfDay with a zone gives the first valid instant of that day, even when a
            // clock change skips midnight itself.
            val midnight = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
            // Small buffer past midnight so the new day key is unambiguous.
            val triggerAt = midnight.toInstant().toEpochMilli() + 3_000L
            try {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerAt, pending)
            } catch (_: SecurityException) {
                // Exact alarms not permitted: fall back to an inexact one.
                manager.set(AlarmManager.RTC, triggerAt, pending)
            }
        }

        /**
         * Only looks up an existing PendingIntent, so it never creates one just to cancel it; a
         * missing alarm service or no armed alarm makes this a no-op.
         */
        private fun cancelRolloverAlarm(context: Context) {
            val manager =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pending = rolloverPendingIntent(context, false) ?: return
            manager.cancel(pending)
        }

        /**
         * Builds one broadcast per rating button. The data URI and the 200 + index request code
         * differ per completion and button, so the five PendingIntents do not overwrite one
         * another; for example, the third button sends rating 3 under request code 202.
         */
        private fun alignPendingIntent(
            context: Context,
            completionId: String,
            rating: Int,
            index: Int
        ): PendingIntent {
            val intent = Intent(context, AgendaWidgetProvider::class.java)
            intent.action = ACTION_ALIGN
            intent.putExtra(EXTRA_COMPLETION_ID, completionId)
            intent.putExtra(EXTRA_ALIGN, rating)
            intent.data = Uri.parse("cleodoc-widget://align/$completionId/$index")
            return PendingIntent.getBroadcast(
                context,
                200 + index,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /** Header ring: a full track circle, a progress arc from the top
         *  sweeping clockwise with done/target, and the count inside. */
        private fun progressRingBitmap(
            context: Context,
            done: Int,
            target: Int,
            colors: ThemeResolver.ThemeColors
        ): Bitmap {
            // Sizes scale with screen density. Example: density 2.0 gives a 68 px square, a 9 px
            // stroke and a 6.5 px inset, so the arc runs inside 6.5..61.5 and the stroke is not
            // clipped at the edges. coerceAtLeast(1) keeps createBitmap from getting a zero size.
            val density = context.resources.displayMetrics.density
            val size = (34.0f * density).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val stroke = 4.5f * density
            val inset = stroke / 2.0f + density
            val sizeF = size.toFloat()
            val bounds = RectF(inset, inset, sizeF - inset, sizeF - inset)

            val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            trackPaint.style = Paint.Style.STROKE
            trackPaint.strokeWidth = stroke
            trackPaint.color = colors.trackColor
            canvas.drawArc(bounds, 0.0f, 360.0f, false, trackPaint)

            // The fraction is clamped to 0..1 and is 0 without a target. Example: 2 of 4 sweeps
            // 180 degrees clockwise from -90 (twelve o'clock), and 5 of 4 draws the full circle;
            // with no progress only the track is drawn.
            val fraction = if (target > 0) (done.toFloat() / target).coerceIn(0.0f, 1.0f) else 0.0f
            if (fraction > 0.0f) {
                val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                arcPaint.style = Paint.Style.STROKE
                arcPaint.strokeWidth = stroke
                arcPaint.strokeCap = Paint.Cap.ROUND
                arcPaint.color = colors.titleColor
                canvas.drawArc(bounds, -90.0f, fraction * 360.0f, false, arcPaint)
            }

            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            textPaint.color = colors.subtitleColor
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = density * 10.0f
            textPaint.typeface = Typeface.DEFAULT_BOLD
            // Without a target the label is a dash instead of a count.
            val label = if (target > 0) "$done/$target" else "\u2013"
            val metrics = textPaint.fontMetrics
            val center = sizeF / 2.0f
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down and centres the glyphs vertically in the ring.
            canvas.drawText(label, center, center - (metrics.ascent + metrics.descent) / 2.0f, textPaint)
            return bitmap
        }

        /** Prompt row for the pending completion (pending_feel): without a
         *  feel key yet it offers the feel options; once a key is stored it
         *  asks for a 1-5 alignment rating. */
        private fun bindFeelRow(
            context: Context,
            views: RemoteViews,
            snapshot: JSONObject?,
            hasData: Boolean,
            colors: ThemeResolver.ThemeColors
        ) {
            // Reads pending_feel, the record that completeSnapshotEntry writes and storeFeel
            // extends with a key; unparseable JSON counts as no pending prompt.
            val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)

            val pending = prefs.getString("pending_feel", null)?.let {
                try {
                    JSONObject(it)
                } catch (_: Exception) {
                    null
                }
            }
            val feelCompletionId = pending?.optString("completionId") ?: ""

            // The prompt needs signed-in data and a completion id; otherwise the row is hidden at
            // the end.
            if (hasData && feelCompletionId.isNotEmpty()) {
                val labels = snapshot?.optJSONObject("labels")
                // pending is non-null here because feelCompletionId is non-empty only when it
                // parsed. A stored key means the feel was already chosen, so the alignment step
                // follows.
                if (pending!!.has("key")) {
                    views.setViewVisibility(R.id.prompt_row, View.VISIBLE)
                    val prompt = labels?.optString("alignPrompt")?.takeIf { it.isNotBlank() }
                        ?: "Does this action feel like you?"
                    views.setTextViewText(R.id.prompt_text, prompt)
                    views.setTextColor(R.id.prompt_text, colors.bodyColor)
                    // All five buttons show the digits 1 to 5 and send that number as the rating.
                    for (i in feelButtonIds.indices) {
                        views.setViewVisibility(feelButtonIds[i], View.VISIBLE)
                        views.setTextViewText(feelButtonIds[i], (i + 1).toString())
                        views.setTextColor(feelButtonIds[i], colors.subtitleColor)
                        views.setOnClickPendingIntent(
                            feelButtonIds[i],
                            alignPendingIntent(context, feelCompletionId, i + 1, i)
                        )
                    }
                } else {
                    // Without feel options there is nothing to offer, so the row hides even though
                    // a completion is pending.
                    val feels = snapshot?.optJSONArray("feelOptions")
                    if (feels == null || feels.length() == 0) {
                        views.setViewVisibility(R.id.prompt_row, View.GONE)
                        return
                    }
                    views.setViewVisibility(R.id.prompt_row, View.VISIBLE)
                    val prompt = labels?.optString("feelPrompt")?.takeIf { it.isNotBlank() }
                        ?: "How did it feel?"
                    views.setTextViewText(R.id.prompt_text, prompt)
                    views.setTextColor(R.id.prompt_text, colors.bodyColor)
                    // Button i shows option i; slots past the end of feelOptions are hidden, and
                    // options past the fifth are never shown. Example: three options fill buttons
                    // 1 to 3 and hide 4 and 5.
                    for (i in feelButtonIds.indices) {
                        val option = if (i < feels.length()) feels.optJSONObject(i) else null
                        if (option == null) {
                            views.setViewVisibility(feelButtonIds[i], View.GONE)
                        } else {
                            views.setViewVisibility(feelButtonIds[i], View.VISIBLE)
                            views.setTextViewText(feelButtonIds[i], option.optString("emoji"))
                            views.setOnClickPendingIntent(
                                feelButtonIds[i],
                                feelPendingIntent(context, feelCompletionId, option.optString("key"), i)
                            )
                        }
                    }
                }
                return
            }
            views.setViewVisibility(R.id.prompt_row, View.GONE)
        }

        /** Stores the alignment rating on the queued feel for this
         *  completion and clears the pending prompt. */
        private fun storeAlignment(context: Context, completionId: String, rating: Int) {
            // A missing queue reads as an empty array, and a malformed one is replaced by a new
            // array.
            val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
            val queue = try {
                JSONArray(prefs.getString("pending_feels", "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            // Scans from the end so the most recently queued feel for this completion gets the
            // rating; only the first match found is changed.
            for (i in queue.length() - 1 downTo 0) {
                val item = queue.optJSONObject(i)
                if (item != null && item.optString("completionId") == completionId) {
                    item.put("align", rating)
                    break
                }
            }
            // pending_feel is removed even when no queued feel matched, which hides the prompt row
            // on the next render. commit is synchronous, so refreshWidgets reads the written
            // values.
            prefs.edit().putString("pending_feels", queue.toString()).remove("pending_feel").commit()
            refreshWidgets(context)
        }

        /** Completes the entry in the cached snapshot and leaves a pending
         *  feel prompt for the new completion. */
        private fun completeSnapshotEntry(context: Context, entryId: String) {
            val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
            val raw = prefs.getString("snapshot_v1", null) ?: return
            val snapshot = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return
            }
            // Nothing changes unless the snapshot parses, has a user id and contains the entry for
            // the shown day, and that entry is not yet completed and carries a completionNote; a
            // repeated tap on a completed entry does nothing.
            val userId = snapshot.optString("userId")
            if (userId.isEmpty()) return
            val dayKey = todayKey(snapshot)
            val entries = snapshot.optJSONObject("days")?.optJSONArray(dayKey) ?: return
            var entry: JSONObject? = null
            for (i in 0 until entries.length()) {
                val candidate = entries.optJSONObject(i)
                if (candidate != null && candidate.optString("entryId") == entryId) {
                    entry = candidate
                    break
                }
            }
            if (entry == null || entry.optBoolean("completed", false)) return
            val completionNote = entry.optString("completionNote")
            if (completionNote.isEmpty()) return
            // A failure from WidgetDatabase.recordCompletion leaves the snapshot untouched; the
            // returned id becomes the pending prompt's completionId.
            val completionId = try {
                WidgetDatabase.recordCompletion(context, userId, completionNote)
            } catch (_: Exception) {
                return
            }
            entry.put("completed", true)
            // With the note removed, the entry fails the completionNote check above on any later
            // tap.
            entry.remove("completionNote")
            // Only the snapshot's own day reads done from the progress object (see dayProgress);
            // other days count completed flags, which the put above already changed.
            if (dayKey == snapshot.optString("validForDayKey")) {
                val progress = snapshot.optJSONObject("progress")
                progress?.put("done", progress.optInt("done") + 1)
            }
            // pending_feel starts without a key, so bindFeelRow shows the feel options first.
            val pendingFeel = JSONObject().put("completionId", completionId)
                .put("mission", entry.optString("mission"))
            // Snapshot and prompt are written in one commit before the re-render.
            prefs.edit().putString("snapshot_v1", snapshot.toString())
                .putString("pending_feel", pendingFeel.toString()).commit()
            refreshWidgets(context)
        }

        /** Queues the chosen feel and marks the pending prompt as answered. */
        private fun storeFeel(context: Context, completionId: String, feelKey: String) {
            // Appends rather than replaces, so each answered prompt adds a queue entry that
            // storeAlignment may later rate.
            val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
            val queue = try {
                JSONArray(prefs.getString("pending_feels", "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            queue.put(JSONObject().put("completionId", completionId).put("key", feelKey))
            // A malformed or missing pending_feel is replaced by a fresh object; adding key
            // switches bindFeelRow to the alignment prompt on the next render.
            val pending = prefs.getString("pending_feel", null)?.let {
                try {
                    JSONObject(it)
                } catch (_: Exception) {
                    JSONObject()
                }
            } ?: JSONObject()
            pending.put("completionId", completionId).put("key", feelKey)
            prefs.edit().putString("pending_feels", queue.toString())
                .putString("pending_feel", pending.toString()).commit()
            refreshWidgets(context)
        }

        /** Starts the focus session attached to the entry, if it has one. */
        private fun openFocus(context: Context, entryId: String) {
            // Uses the same day as rendering. It returns without effect if the snapshot, day or
            // entry is missing or if the matching entry has no focus object, and only the first
            // matching entry is used.
            val snapshot = loadSnapshot(context) ?: return
            val days = snapshot.optJSONObject("days") ?: return
            val entries = days.optJSONArray(todayKey(snapshot)) ?: return
            for (i in 0 until entries.length()) {
                val entry = entries.optJSONObject(i)
                if (entry == null || entry.optString("entryId") != entryId) continue
                val focus = entry.optJSONObject("focus") ?: return
                SessionState.startFocus(context, focus)
                return
            }
        }

        /** Refresh all widget instances from the synced snapshot. Safe to
         *  call when no widget is placed. */
        fun refreshWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (id in getWidgetIds(context, manager)) {
                renderWidget(context, manager, id)
            }
            // Keep the midnight day-flip alarm scheduled.
            scheduleRolloverAlarm(context)
        }

        private fun feelPendingIntent(
            context: Context,
            completionId: String,
            key: String,
            index: Int
        ): PendingIntent {
            // Works like alignPendingIntent but under request codes 100 + index, so feel and align
            // buttons never share a PendingIntent.
            val intent = Intent(context, AgendaWidgetProvider::class.java).apply {
                action = ACTION_FEEL
                putExtra(EXTRA_COMPLETION_ID, completionId)
                putExtra(EXTRA_FEEL_KEY, key)
                // Per-option data URI so each button's PendingIntent is distinct.
                data = Uri.parse("cleodoc-widget://feel/$completionId/$index")
            }
            return PendingIntent.getBroadcast(
                context,
                100 + index,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive lets AppWidgetProvider dispatch the standard widget broadcasts to
        // onUpdate, onEnabled and onDisabled; the custom actions below are handled here.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_FEEL -> {
                val completionId = intent.getStringExtra(EXTRA_COMPLETION_ID)
                val feelKey = intent.getStringExtra(EXTRA_FEEL_KEY)
                // Broadcasts missing either extra are ignored.
                if (!completionId.isNullOrEmpty() && !feelKey.isNullOrEmpty()) {
                    storeFeel(context, completionId, feelKey)
                }
            }

            ACTION_ALIGN -> {
                val completionId = intent.getStringExtra(EXTRA_COMPLETION_ID)
                // A missing rating reads as 0, which the 1..5 check rejects along with any other
                // out-of-range value.
                val rating = intent.getIntExtra(EXTRA_ALIGN, 0)
                if (!completionId.isNullOrEmpty() && rating in 1..5) {
                    storeAlignment(context, completionId, rating)
                }
            }

            ACTION_COMPLETE -> {
                // op=focus starts the entry's focus session; otherwise the
                // entry is completed.
                val entryId = intent.getStringExtra("entryId")
                // Rows without an entryId extra do nothing.
                if (!entryId.isNullOrEmpty()) {
                    if (intent.getStringExtra("op") == "focus") {
                        openFocus(context, entryId)
                    } else {
                        completeSnapshotEntry(context, entryId)
                    }
                }
            }

            // Re-renders so todayKey picks up the new date, then arms the alarm for the following
            // midnight.
            ACTION_ROLLOVER -> {
                refreshWidgets(context)
                scheduleRolloverAlarm(context)
            }
        }
    }

    /**
     * Renders only the ids the framework passed, then makes sure the rollover alarm is armed.
     */
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray
    ) {
        for (widgetId in ids) {
            renderWidget(context, manager, widgetId)
        }
        scheduleRolloverAlarm(context)
    }

    /**
     * Called when the first instance is placed.
     */
    override fun onEnabled(context: Context) {
        scheduleRolloverAlarm(context)
    }

    /**
     * Called when the last instance is removed, so the midnight alarm stops.
     */
    override fun onDisabled(context: Context) {
        cancelRolloverAlarm(context)
    }
}
