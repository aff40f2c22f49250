/*
 * Builds the rows of an agenda widget list from today's entries. onDataSetChanged reads a JSON
 * snapshot from shared preferences, resolves the theme named in it, and parses the entries under
 * today's day key into items. getCount and getViewAt then render rows from that cached list and
 * theme. Each row sets fill-in intents that carry the entry id, and the focus badge adds op=focus,
 * so the click template receives both values. A missing or malformed snapshot gives an empty list
 * rather than an error.
 */
package com.calrodor.cleodoc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject

class AgendaRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

	private var items: List<AgendaEntry> = emptyList()
	/**
	 * Starts from the "auto" theme so rows can be drawn before the first onDataSetChanged.
	 */
	private var theme: ThemeResolver.ThemeColors =
		ThemeResolver.resolve(context, "auto")

	override fun onCreate() {}

	override fun onDataSetChanged() {
		val snapshot = loadSnapshot()
		// The theme is resolved again on each refresh, so a theme change in the snapshot takes
		// effect with the next data change, together with the new items.
		theme = ThemeResolver.resolve(context, ThemeResolver.themeName(snapshot))
		items = parseItems(snapshot)
	}

	override fun onDestroy() {
		items = emptyList()
	}

	override fun getCount(): Int = items.size

	override fun getViewAt(position: Int): RemoteViews {
		// position must be below getCount, because items is only replaced in onDataSetChanged and
		// onDestroy.
		val entry = items[position]
		val row = RemoteViews(context.packageName, R.layout.feel_row_item)

		if (entry.completed) {
			// Done rows get a check mark and a strikethrough title.
			row.setTextViewText(R.id.marker, "✓")
			row.setTextColor(R.id.marker, theme.completedColor)
			// The span runs from 0 to length, so the whole mission title is struck through.
			val struck = SpannableString(entry.mission).apply {
				setSpan(
					StrikethroughSpan(),
					0,
					length,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				)
			}
			row.setTextViewText(R.id.title, struck)
			row.setTextColor(R.id.title, theme.completedColor)
		} else {
			// Open rows: the marker takes the goal's colour when the theme uses goal colours.
			val goalColor = parseColor(entry.goalColor) ?: theme.textColor
			val markerColor = if (theme.useGoalColors) goalColor else theme.accentColor
			row.setTextViewText(R.id.marker, "●")
			row.setTextColor(R.id.marker, markerColor)
			row.setTextViewText(R.id.title, entry.mission)
			row.setTextColor(R.id.title, theme.textColor)
		}

		row.setTextViewText(R.id.sub, entry.sub)
		row.setTextColor(R.id.sub, theme.completedColor)
		row.setInt(R.id.row, "setBackgroundResource", theme.rowBackground)
		// Hides the sub line when it is empty, which includes a "null" sub that parseItems turned
		// into "".
		row.setViewVisibility(R.id.sub, if (entry.sub.isEmpty()) View.GONE else View.VISIBLE)

		// Whole row click carries the entry id.
		row.setOnClickFillInIntent(R.id.row, Intent().apply {
			putExtra("entryId", entry.entryId)
		})

		// Completed entries have no focus action; their focus badge is hidden.
		if (entry.completed || !entry.attachedFocus) {
			row.setViewVisibility(R.id.focus, View.GONE)
		} else {
			// Focus gets its own fill-in intent marked with op=focus.
			row.setViewVisibility(R.id.focus, View.VISIBLE)
			row.setTextColor(R.id.focus, theme.accentColor)
			row.setOnClickFillInIntent(R.id.focus, Intent().apply {
				putExtra("entryId", entry.entryId)
				putExtra("op", "focus")
			})
		}

		return row
	}

	override fun getLoadingView(): RemoteViews? = null

	override fun getViewTypeCount(): Int = 1

	/**
	 * Ids are list positions, not entry ids, which is why hasStableIds returns false.
	 */
	override fun getItemId(position: Int): Long = position.toLong()

	override fun hasStableIds(): Boolean = false

	// Returns null for blank, "null" or unparseable colour strings.
	private fun parseColor(raw: String?): Int? {
		// Also rejects the literal text "null" that optString can return for a JSON null.
		if (raw.isNullOrBlank() || raw == "null") return null
		return try { Color.parseColor(raw) } catch (_: Exception) { null }
	}

	private fun loadSnapshot(): JSONObject? {
		val prefs = context.getSharedPreferences("kleio_widget", Context.MODE_PRIVATE)
		val raw = prefs.getString("snapshot_v1", null) ?: return null
		return try {
			JSONObject(raw)
		} catch (_: Exception) {
			null
		}
	}

	private fun parseItems(snapshot: JSONObject?): List<AgendaEntry> {
		if (snapshot == null) return emptyList()
		try {
			// A missing loggedIn flag counts as logged in, so only an explicit false empties the
			// list.
			if (!snapshot.optBoolean("loggedIn", true)) return emptyList()
			// todayKey decides which key of "days" is read.
			val today = AgendaWidgetProvider.todayKey(snapshot)
			val daysObj = snapshot.optJSONObject("days") ?: return emptyList()
			val dayArray = daysObj.optJSONArray(today) ?: return emptyList()

			val out = ArrayList<AgendaEntry>(dayArray.length())
			for (i in 0 until dayArray.length()) {
				val entry = dayArray.optJSONObject(i) ?: continue
				val mission = entry.optString("mission")
				// Entries without a mission title are skipped.
				if (mission.isEmpty()) continue
				var sub = entry.optString("sub")
				if (sub == "null") sub = ""
				out.add(AgendaEntry(
					entryId = entry.optString("entryId"),
					mission = mission,
					sub = sub,
					completed = entry.optBoolean("completed", false),
					goalColor = entry.optString("goalColor"),
					attachedFocus = entry.optJSONObject("focus") != null
				))
			}
			return out
		} catch (_: Exception) {
			return emptyList()
		}
	}
}
