/*
 * Turns the snapshot's theme name into one of two fixed sets of drawables and colours for the
 * widget. themeName reads the name and falls back to auto when the snapshot is null or the value
 * is blank. resolve returns the light or dark set directly, and sends auto or any name it does not
 * know to the set that matches the device's current night mode, so an unexpected value never
 * fails.
 */
package com.calrodor.cleodoc

import android.content.Context
import android.content.res.Configuration
import org.json.JSONObject

object ThemeResolver {

    /** Drawables and colours of one widget theme. */
    data class ThemeColors(
        val widgetBackgroundRes: Int,
        val pillBackgroundRes: Int,
        val rowBackground: Int,
        val titleColor: Int,
        val subtitleColor: Int,
        val mutedColor: Int,
        val bodyColor: Int,
        val textColor: Int,
        val completedColor: Int,
        val accentColor: Int,
        val trackColor: Int,
        val useGoalColors: Boolean
    )

    /**
     * The background fields, rowBackground included, hold drawable resource ids, while the colour
     * fields hold ARGB ints. Literals such as 0xFF1B1A1F are Long in Kotlin because they exceed
     * Int.MAX_VALUE, and toInt() keeps their 32 bits as a negative Int.
     */
    private val light = ThemeColors(
        widgetBackgroundRes = R.drawable.widget_background_light,
        pillBackgroundRes = R.drawable.pill_background_light,
        rowBackground = R.drawable.row_background_light,
        titleColor = 0xFF1B1A1F.toInt(),
        subtitleColor = 0xFF3F3B36.toInt(),
        mutedColor = 0xFF5E5952.toInt(),
        bodyColor = 0xFF2B2925.toInt(),
        textColor = 0xFF1B1A1F.toInt(),
        completedColor = 0xFF6F6A63.toInt(),
        accentColor = 0xFF2F5BD3.toInt(),
        trackColor = 0xFFD9D1C5.toInt(),
        useGoalColors = true
    )

    private val dark = ThemeColors(
        widgetBackgroundRes = R.drawable.widget_background_dark,
        pillBackgroundRes = R.drawable.pill_background_dark,
        rowBackground = R.drawable.row_background_dark,
        titleColor = 0xFFF4F1EC.toInt(),
        subtitleColor = 0xFFD8D3CC.toInt(),
        mutedColor = 0xFFAAA49C.toInt(),
        bodyColor = 0xFFE6E1DA.toInt(),
        textColor = 0xFFF4F1EC.toInt(),
        completedColor = 0xFF9A958E.toInt(),
        accentColor = 0xFF8AB4F8.toInt(),
        trackColor = 0xFF3C3A43.toInt(),
        // Goal colours are picked for light backgrounds; the dark theme marks rows with its accent.
        useGoalColors = false
    )

    /** The snapshot's "theme": "light", "dark", or "auto" when absent or without a snapshot. */
    fun themeName(snapshot: JSONObject?): String =
        snapshot?.optString("theme")?.takeIf { it.isNotBlank() } ?: "auto"

    /** Colours for a theme name; "auto" and unknown names follow the device's night mode. */
    fun resolve(context: Context, name: String): ThemeColors = when (name) {
        "light" -> light
        "dark" -> dark
        else -> {
            // uiMode packs several fields into one value, and the mask keeps only the night bits.
            // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED therefore both fall through to light.
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (night == Configuration.UI_MODE_NIGHT_YES) dark else light
        }
    }
}
