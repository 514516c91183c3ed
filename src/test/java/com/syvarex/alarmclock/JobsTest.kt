/*
 * Each test walks a user task through the real screens and services by way of AppDriver, then
 * checks rows, scheduled alarms and toasts. The driver's rule puts the clock at about 12:30, so an
 * alarm at 6:00 or 7:05 has passed today and one at 18:00 is still ahead. Request codes follow one
 * pattern in the checks: one-off and daily alarms use the alarm's code alone, and a weekly alarm
 * uses its code plus the weekday for each day.
 */
package com.syvarex.alarmclock

import android.app.AlarmManager
import android.graphics.Color
import android.widget.CheckBox
import android.widget.TimePicker
import com.syvarex.alarmclock.AppDriver.Companion.DAY
import com.syvarex.alarmclock.service.AlarmClockIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** One test a job of shared/JOBS.md, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val driver = AppDriver()

    @Test
    fun startListsStoredAlarmsAndRearmsThem() {
        // A weekly 07:05 alarm for Monday and Wednesday with code 10, and a switched-off one-off
        // at 18:00 with code 20.
        driver.store(driver.alarm(7, 5, 1, 3, code = 10), driver.alarm(18, 0, code = 20, on = false))
        val main = driver.startMain().get()

        val rows = driver.rows(main)
        assertEquals(2, rows.size)
        assertEquals("07:05", driver.time(rows[0]).text)
        assertEquals(Color.BLACK, driver.time(rows[0]).currentTextColor)
        assertTrue(driver.switch(rows[0]).isChecked)
        // Each weekday name is followed by two spaces.
        assertEquals("周一  周三  ", driver.label(rows[0]))
        assertEquals(main.getColor(R.color.text_name_default), driver.time(rows[1]).currentTextColor)
        assertFalse(driver.switch(rows[1]).isChecked)
        // The one-off at 18:00 is still ahead, so it gets the same-day label.
        assertEquals("今天", driver.label(rows[1]))

        driver.runServices()
        // Monday and Wednesday give 10 + 1 and 10 + 3, and the one-off keeps its plain code 20.
        assertEquals(listOf(11, 13, 20), driver.alarms().map { shadowOf(it.operation).requestCode }.sorted())
    }

    @Test
    fun addSavesAPickedAlarmAndSchedulesIt() {
        val main = driver.startMain().get()
        main.findViewById<android.view.View>(R.id.add_alarm_clock).performClick()
        val setting = driver.openSetting(main).get()
        val picker = setting.findViewById<TimePicker>(R.id.timepicker)
        assertTrue(picker.is24HourView)
        // A new alarm starts at the current hour, about 12 on the fixed clock.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), picker.currentHour)

        driver.pick(setting, 7, 30, 2)
        driver.click(main, setting, R.id.save)

        val row = driver.rows(main).single()
        assertEquals("07:30", driver.time(row).text)
        assertEquals("周二  ", driver.label(row))
        driver.runServices()
        val alarm = driver.alarms().single()
        // With no stored alarms the new one got code 10, as its action "73010" shows, and Tuesday
        // adds 2.
        assertEquals(12, shadowOf(alarm.operation).requestCode)
        assertEquals("73010", shadowOf(alarm.operation).savedIntent.action)
    }

    @Test
    fun editShowsTheStoredAlarmAndUpdatesItsRow() {
        driver.store(driver.alarm(6, 0, 1, 3, code = 10))
        val main = driver.startMain().get()
        driver.runServices()
        driver.rows(main)[0].performClick()
        driver.idle()

        val setting = driver.openSetting(main).get()
        assertEquals(6, setting.findViewById<TimePicker>(R.id.timepicker).currentHour)
        assertEquals(listOf(true, false, true, false, false, false, false),
            AppDriver.DAY_IDS.map { setting.findViewById<CheckBox>(it).isChecked })
        driver.pick(setting, 8, 15)
        // pick only ticks boxes, so Wednesday is cleared by hand.
        setting.findViewById<CheckBox>(R.id.three).isChecked = false
        driver.click(main, setting, R.id.save)

        val row = driver.rows(main).single()
        assertEquals("08:15", driver.time(row).text)
        assertEquals("周一  ", driver.label(row))
        driver.runServices()
        val alarm = driver.alarms().single()
        assertEquals(11, shadowOf(alarm.operation).requestCode)
        // The action keeps the stored "6010" although the time changed; only the trigger moves to
        // 8.
        assertEquals("6010", shadowOf(alarm.operation).savedIntent.action)
        assertEquals(8, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        // fireAlarm sends the alarm's PendingIntent, and the toast shows the edited time.
        shadowOf(driver.app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        driver.idle()
        assertEquals("您设置的时间08:15到了", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteInEditModeRemovesTheRowAndCancelsItsAlarm() {
        driver.store(driver.alarm(6, 0, 2, code = 10), driver.alarm(9, 0, 4, code = 20))
        val main = driver.startMain().get()
        driver.runServices()
        driver.rows(main)[0].performClick()
        driver.idle()

        driver.click(main, driver.openSetting(main).get(), R.id.delete)

        assertEquals(listOf("09:00"), driver.rows(main).map { driver.time(it).text })
        driver.runServices()
        // Deleting the 06:00 Tuesday row leaves the 09:00 Thursday alarm, code 20 + 4.
        assertEquals(listOf(24), driver.alarms().map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun switchOffStoresItAndCancelsTheAlarm() {
        driver.store(driver.alarm(6, 0, 2, 5, code = 10))
        val main = driver.startMain().get()
        driver.runServices()

        driver.switch(driver.rows(main)[0]).performClick()
        driver.idle()
        driver.runServices()
        // Switching off cancels both the Tuesday and the Friday alarm.
        assertTrue(driver.alarms().isEmpty())
        assertEquals(main.getColor(R.color.text_name_default), driver.time(driver.rows(main)[0]).currentTextColor)

        driver.switch(driver.rows(main)[0]).performClick()
        driver.idle()
        driver.runServices()
        // Switching back on sets both again, with codes 10 + 2 and 10 + 5.
        assertEquals(listOf(12, 15), driver.alarms().map { shadowOf(it.operation).requestCode }.sorted())
    }

    @Test
    fun leavingWritesTheListThatTheNextStartShows() {
        val first = driver.startMain()
        driver.addAlarm(first.get(), 21, 45, 6, 7)
        driver.switch(driver.rows(first.get())[0]).performClick()
        driver.idle()
        // Destroying MainActivity is what writes the list, and the new start reads it back with
        // the switched-off state included.
        first.pause().stop().destroy()

        val rows = driver.rows(driver.startMain().get())
        assertEquals(listOf("21:45"), rows.map { driver.time(it).text })
        assertEquals("周六  周日  ", driver.label(rows[0]))
        assertFalse(driver.switch(rows[0]).isChecked)
    }

    @Test
    fun serviceFromMainActivitySetsOneOffDailyAndWeeklyAlarms() {
        val week = driver.weekday()
        driver.store(
            driver.alarm(18, 0, code = 10),
            driver.alarm(6, 0, 1, 2, 3, 4, 5, 6, 7, code = 20),
            driver.alarm(6, 0, week, week % 7 + 1, code = 30)
        )
        val main = driver.startMain().get()
        val serviceIntent = shadowOf(main.application).peekNextStartedService()
        assertEquals(AlarmClockIntentService::class.java.name,
            main.packageManager.resolveService(serviceIntent, 0)!!.serviceInfo.name)

        driver.runServices()
        val byCode = driver.alarms().associateBy { shadowOf(it.operation).requestCode }
        // Example: on a Sunday week is 7, so today's weekly alarm has code 37 and tomorrow's, 7 %
        // 7 + 1 = 1, has code 31. The daily alarm is a single alarm with code 20.
        assertEquals(setOf(10, 20, 30 + week, 30 + week % 7 + 1), byCode.keys)
        // 18:00 is still ahead at about 12:30, so the one-off is set for today and does not
        // repeat.
        assertEquals(driver.today(18, 0), byCode.getValue(10).triggerAtTime)
        assertEquals(0L, byCode.getValue(10).interval)
        // 06:00 has passed, so the daily alarm starts tomorrow and repeats each day.
        assertEquals(driver.today(6, 0) + DAY, byCode.getValue(20).triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, byCode.getValue(20).interval)
        // Today's weekly slot has passed, so it moves a full week on, while tomorrow's falls one
        // day ahead; both repeat weekly.
        assertEquals(driver.today(6, 0) + 7 * DAY, byCode.getValue(30 + week).triggerAtTime)
        assertEquals(driver.today(6, 0) + DAY, byCode.getValue(30 + week % 7 + 1).triggerAtTime)
        assertEquals(7 * DAY, byCode.getValue(30 + week).interval)

        // Half a day on, past midnight, the same process sets the one-off for the new day.
        TimeZone.setDefault(SimpleTimeZone(TimeZone.getDefault().rawOffset + 12 * 60 * 60_000, "Past midnight"))
        // Local time is now near 00:30 of the next day, and the new start leaves exactly one alarm
        // with code 10, set for 18:00 of this new day.
        driver.startMain()
        driver.runServices()
        val oneOff = driver.alarms().single { shadowOf(it.operation).requestCode == 10 }
        assertEquals(driver.today(18, 0), oneOff.triggerAtTime)
    }

    @Test
    fun firedAlarmShowsItsTimeInAToast() {
        driver.store(driver.alarm(18, 5, code = 10))
        driver.startMain()
        driver.runServices()

        val alarms = driver.alarms()
        shadowOf(driver.app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.single())
        driver.idle()

        // The toast shows the fired alarm's time as HH:mm.
        assertEquals("您设置的时间18:05到了", ShadowToast.getTextOfLatestToast())
    }
}
