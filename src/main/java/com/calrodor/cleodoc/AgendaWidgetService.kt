/*
 * Gives the agenda list its rows through a new AgendaRemoteViewsFactory built on the application
 * context for each binding; the intent is not read.
 */
package com.calrodor.cleodoc

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the widget's agenda list its rows. */
class AgendaWidgetService : RemoteViewsService() {
	override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
		AgendaRemoteViewsFactory(applicationContext)
}
