/*
 * Serializable alarm record passed as an intent extra, from which the service reads the time, day
 * codes, action and base request code.
 */
package com.syvarex.alarmclock.model

import java.io.Serializable

class AlarmClockEntity : Serializable {
    var isChoose = false
    var hour = 0
    var minute = 0
    var dates: MutableList<Int>? = null
    var dateValues: MutableList<Int>? = null
    var action: String? = null
    var pendingIntentRequestCode = 0
}
