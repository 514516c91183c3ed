/*
 * Schedules and cancels alarm broadcasts to AlarmClockReceiver through AlarmManager, for an
 * AlarmClockEntity passed in the start intent. onStartCommand fetches the AlarmManager before the
 * IntentService worker calls onHandleIntent, which picks setAlarm or cancelAlarm by the type
 * extra. setAlarm works out whether today's alarm time has passed, stores that in day_type, and
 * picks a one-shot, daily or weekly alarm by the last day code. Weekly alarms get one pending
 * intent per weekday, under the base request code plus the day value, and cancelAlarm rebuilds
 * those codes to cancel them.
 */
package com.syvarex.alarmclock.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.syvarex.alarmclock.Constant
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.utils.StringUtils
import java.util.Calendar

class AlarmClockIntentService : IntentService("AlarmClockIntentService") {
    private var am: AlarmManager? = null
    /**
     * Written by setAlarm and read by startRepeatAlarmWeek, so it holds a meaningful value only
     * during one setAlarm call; NEXT means the alarm time has already passed today.
     */
    private var day_type = Constant.TODAY

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Assigned before super queues the intent for the worker thread, so am is set by the time
        // onHandleIntent runs.
        am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or a missing or wrong-typed entity extra throws here; a type other than
        // set or cancel does nothing.
        val entity = intent!!.getSerializableExtra(ENTITY) as AlarmClockEntity
        val type = intent.getIntExtra(TYPE, TYPE_SET)
        if (type == TYPE_SET) {
            setAlarm(entity)
        } else if (type == TYPE_CANCEL) {
            cancelAlarm(entity)
        }
    }

    /**
     * 设置闹钟
     *
     * @param entity
     */
    private fun setAlarm(entity: AlarmClockEntity) {
        //根据时分获取时间戳
        val ms = StringUtils.dateToStamp("${entity.hour}-${entity.minute}")
        //获取系统当前时间时分时间戳
        val ca = Calendar.getInstance()
        val hour = ca.get(Calendar.HOUR_OF_DAY) //获取当前小时数
        val minute = ca.get(Calendar.MINUTE) //获取当前分钟数

        // The current minute counts as passed: for an alarm at 7:30, a clock at 7:30 or 8:00 gives
        // NEXT, and a clock at 7:29 gives TODAY.
        day_type = if (hour >= entity.hour && !(hour == entity.hour && minute < entity.minute)) Constant.NEXT else Constant.TODAY
        val dates = entity.dates!!
        // The last day code decides the mode: NEXT is one-shot, EVERY is daily, and anything else
        // is weekly; an empty list throws here.
        val mode = dates[dates.size - 1]
        if (mode == Constant.NEXT) { //为明天的
            if (day_type == Constant.NEXT) {
                //获取第二天时间戳
                startAlarm(entity, ms + Constant.ONE_DAY)
            } else {
                //获取当天时间戳
                startAlarm(entity, ms)
            }
        } else if (mode == Constant.EVERY) {
            //为每天的
            if (day_type == Constant.NEXT) {
                startRepeatAlarmDay(entity, ms + Constant.ONE_DAY)
            } else {
                startRepeatAlarmDay(entity, ms)
            }
        } else {
            //其他
            startRepeatAlarmWeek(entity, ms)
        }
    }


    /**
     * 取消闹钟
     *
     * @param entity
     */
    private fun cancelAlarm(entity: AlarmClockEntity) {
        // All seven days make a daily alarm, which setAlarm sets under the base code alone.
        if (!entity.dateValues!!.isEmpty() && entity.dateValues!!.size < Constant.SEVEN) {
            for (value in entity.dateValues!!) {
                val intent = Intent(this, AlarmClockReceiver::class.java)
                intent.action = entity.action
                // Rebuilds the request code that startRepeatAlarmWeek used for this day; extras
                // are ignored when pending intents are matched, so the missing time extra does not
                // stop the cancel.
                val pendingIntent = PendingIntent.getBroadcast(this, entity.pendingIntentRequestCode + value, intent, 0)
                am!!.cancel(pendingIntent)
            }
        } else {
            val intent = Intent(this, AlarmClockReceiver::class.java)
            intent.action = entity.action
            val pendingIntent = PendingIntent.getBroadcast(this, entity.pendingIntentRequestCode, intent, 0)
            am!!.cancel(pendingIntent)
        }
    }

    /**
     * 开启单次闹钟
     *
     * @param entity
     * @param timeMillis
     */
    private fun startAlarm(entity: AlarmClockEntity, timeMillis: Long) {
        // Here and in the repeating alarms, FLAG_UPDATE_CURRENT puts the new time into a pending
        // intent that an earlier set left under the same request code and action.
        val intent = Intent(this, AlarmClockReceiver::class.java)
        intent.action = entity.action
        intent.putExtra(AlarmClockReceiver.TIMEMILLIS, timeMillis)

        val pendingIntent = PendingIntent.getBroadcast(this, entity.pendingIntentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // setExact is used from KitKat on, where plain set may be delivered inexactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am!!.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent)
        } else {
            am!!.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent)
        }
    }

    /**
     * 开启每天重复闹钟
     *
     * @param entity
     * @param timeMillis
     */
    private fun startRepeatAlarmDay(entity: AlarmClockEntity, timeMillis: Long) {
        val intent = Intent(this, AlarmClockReceiver::class.java)
        intent.action = entity.action
        intent.putExtra(AlarmClockReceiver.TIMEMILLIS, timeMillis)

        val pendingIntent = PendingIntent.getBroadcast(this, entity.pendingIntentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        am!!.setRepeating(AlarmManager.RTC_WAKEUP, timeMillis, Constant.ONE_DAY, pendingIntent)
    }

    /**
     * 开启每周重复闹钟
     *
     * @param entity
     * @param timeMillis
     */
    private fun startRepeatAlarmWeek(entity: AlarmClockEntity, timeMillis: Long) {
        val week = StringUtils.getWeek()
        // Each day value gets its own pending intent, so each weekday repeats weekly on its own;
        // only the day offset below differs between them.
        for (value in entity.dateValues!!) {
            val intent = Intent(this, AlarmClockReceiver::class.java)
            intent.putExtra(AlarmClockReceiver.TIMEMILLIS, timeMillis)
            intent.action = entity.action

            val pendingIntent = PendingIntent.getBroadcast(this, entity.pendingIntentRequestCode + value, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val startTime: Long
            if (week < value) {
                // Later this week: with week 2 and value 5, the alarm starts 3 days after today's
                // alarm time.
                startTime = timeMillis + (value - week) * Constant.ONE_DAY
            } else if (week == value) {
                // Same weekday: today if the time is still ahead, otherwise one week later.
                startTime = if (day_type == Constant.NEXT) {
                    timeMillis + Constant.ONE_WEEK
                } else {
                    timeMillis
                }
            } else {
                // Earlier weekday wraps into next week: with week 5 and value 2, the start is 2 -
                // 5 + 7 = 4 days ahead.
                startTime = timeMillis + (value - week + 7) * Constant.ONE_DAY
            }

            am!!.setRepeating(AlarmManager.RTC_WAKEUP, startTime, Constant.ONE_WEEK, pendingIntent)
        }
    }

    companion object {
        val TYPE_SET = 0
        val TYPE_CANCEL = 1
        val ENTITY = "entity"
        val TYPE = "type"
    }
}
