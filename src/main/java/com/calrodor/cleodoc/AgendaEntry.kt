package com.calrodor.cleodoc

/** One row of today's agenda, as AgendaRemoteViewsFactory reads it from the snapshot. */
data class AgendaEntry(
	val entryId: String,
	val mission: String,
	val sub: String,
	val completed: Boolean,
	val goalColor: String,
	val attachedFocus: Boolean
)
