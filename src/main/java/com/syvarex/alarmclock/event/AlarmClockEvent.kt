/*
 * Pairs an alarm entity with an integer position as an event payload.
 */
package com.syvarex.alarmclock.event

import com.syvarex.alarmclock.model.AlarmClockEntity

data class AlarmClockEvent(var position: Int, var entity: AlarmClockEntity)
