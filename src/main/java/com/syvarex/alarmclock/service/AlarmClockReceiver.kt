/*
 * Receives the alarm broadcasts the service schedules and shows a short toast with the time from
 * the timeMillis extra, formatted by StringUtils.getHHmm.
 */
package com.syvarex.alarmclock.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.syvarex.alarmclock.utils.StringUtils

class AlarmClockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra gives 0, which is then formatted like any other timestamp.
        val timeStamps = intent!!.getLongExtra(TIMEMILLIS, 0)
        val date = StringUtils.getHHmm(timeStamps)
        Toast.makeText(context, "您设置的时间${date}到了", Toast.LENGTH_SHORT).show();
    }

    companion object {
        val TIMEMILLIS = "timeMillis"
    }
}
