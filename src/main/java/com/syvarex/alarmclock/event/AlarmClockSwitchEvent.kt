/*
 * Carries a checked state and a position as an event payload.
 */
package com.syvarex.alarmclock.event

data class AlarmClockSwitchEvent(var isCheck: Boolean, var position: Int)
