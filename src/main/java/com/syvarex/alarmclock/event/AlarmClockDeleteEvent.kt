/*
 * Carries the alarm entity to be deleted as an event payload.
 */
package com.syvarex.alarmclock.event

import com.syvarex.alarmclock.model.AlarmClockEntity

data class AlarmClockDeleteEvent(var entity: AlarmClockEntity)
