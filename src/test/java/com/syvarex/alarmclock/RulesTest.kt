/*
 * The private helpers at the end let a test open the setting screen on its own, with the type and
 * entity passed in a parcelled intent, and read back the entity its save button returns, without
 * MainActivity.
 */
package com.syvarex.alarmclock

import android.app.Activity
import com.syvarex.alarmclock.AppDriver.Companion.DAY
import com.syvarex.alarmclock.event.AlarmClockEvent
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.ui.AlarmClockSettingActivity
import com.syvarex.alarmclock.utils.RxBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: labels, service choices, ordering, the setting screen's days. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val driver = AppDriver()

    @Test
    fun rowLabelsForPassedOneOffAndEveryDay() {
        driver.store(driver.alarm(6, 0, code = 10), driver.alarm(9, 30, 1, 2, 3, 4, 5, 6, 7, code = 20))
        val rows = driver.rows(driver.startMain().get())
        // At about 12:30 a 6:00 one-off has passed, so it is labelled for tomorrow; seven ticked
        // days give one every-day label instead of seven names.
        assertEquals(listOf("明天", "每天"), rows.map { driver.label(it) })
        assertEquals("09:30", driver.time(rows[1]).text)
    }

    @Test
    fun serviceFirstTriggers() {
        val week = driver.weekday()
        // The weekday before today: Monday, 1, gives (1 + 5) % 7 + 1 = 7, Sunday.
        val yesterday = (week + 5) % 7 + 1
        driver.store(
            driver.alarm(6, 0, code = 10),
            driver.alarm(18, 0, 1, 2, 3, 4, 5, 6, 7, code = 20),
            driver.alarm(18, 0, week, yesterday, code = 30)
        )
        driver.startMain()
        driver.runServices()

        val byCode = driver.alarms().associateBy { shadowOf(it.operation).requestCode }
        assertEquals(driver.today(6, 0) + DAY, byCode.getValue(10).triggerAtTime)
        assertEquals(driver.today(18, 0), byCode.getValue(20).triggerAtTime)
        assertEquals(driver.today(18, 0), byCode.getValue(30 + week).triggerAtTime)
        // Both weekly days are at 18:00, still ahead: today's fires today and yesterday's six days
        // on.
        assertEquals(driver.today(18, 0) + 6 * DAY, byCode.getValue(30 + yesterday).triggerAtTime)
    }

    @Test
    fun switchingOffCancelsOneOffAndDailyAlarms() {
        driver.store(driver.alarm(18, 0, code = 10), driver.alarm(19, 0, 1, 2, 3, 4, 5, 6, 7, code = 20))
        val main = driver.startMain().get()
        driver.runServices()
        assertEquals(2, driver.alarms().size)

        driver.rows(main).forEach { driver.switch(it).performClick() }
        driver.idle()
        driver.runServices()
        // Neither a one-off nor a daily alarm stays scheduled once switched off.
        assertTrue(driver.alarms().isEmpty())
    }

    @Test
    fun addedAlarmsStayInTimeOrderWithTheirRows() {
        val main = driver.startMain().get()
        driver.addAlarm(main, 8, 0, 1)
        driver.addAlarm(main, 6, 0, 1)
        driver.addAlarm(main, 7, 0, 1)
        driver.addAlarm(main, 7, 0, 2)
        val rows = driver.rows(main)
        // Rows sort by time, and of two equal times the one added later comes second, so rows[2]
        // is the Tuesday alarm.
        assertEquals(listOf("06:00", "07:00", "07:00", "08:00"), rows.map { driver.time(it).text })
        assertEquals("周二  ", driver.label(rows[2]))
        driver.runServices()

        driver.switch(rows[2]).performClick()
        driver.idle()
        driver.runServices()
        // Switching rows[2] off cancels only the Tuesday alarm, and the three Monday alarms keep
        // 11, 21 and 31, so each sorted row still drives its own alarm.
        assertEquals(listOf(11, 21, 31), driver.alarms().map { shadowOf(it.operation).requestCode }.sorted())

        // An edit leaves 09:00 first and out of order; a row added after it still matches its alarm.
        driver.rows(main)[0].performClick()
        driver.idle()
        val edit = driver.openSetting(main).get()
        driver.pick(edit, 9, 0)
        driver.click(main, edit, R.id.save)
        driver.addAlarm(main, 8, 30)
        val after = driver.rows(main)
        // An edit does not re-sort the list, and the added 08:30 goes at the end after 08:00.
        assertEquals(listOf("09:00", "07:00", "07:00", "08:00", "08:30"), after.map { driver.time(it).text })
        driver.runServices()
        driver.switch(after[4]).performClick()
        driver.idle()
        driver.runServices()
        // Switching off the 08:30 one-off leaves the same three codes, so a row added after the
        // unsorted edit also maps to its own alarm.
        assertEquals(listOf(11, 21, 31), driver.alarms().map { shadowOf(it.operation).requestCode }.sorted())
    }

    @Test
    fun settingScreenKeepsDaySlotsSumAndEditTicks() {
        val add = driver.settingScreen(AlarmClockSettingActivity.TYPE_ADD, null)
        driver.pick(add, 7, 0, 1, 3, 5)
        add.findViewById<android.widget.CheckBox>(R.id.five).isChecked = false
        val added = driver.save(add)
        // Day 5 was ticked then cleared, which leaves slots for days 1 and 3 and their sum 4.
        assertEquals(listOf(1, 0, 3, 0, 0, 0, 0, 4), added.dates)
        assertEquals(listOf(1, 3), added.dateValues)

        val edited = driver.save(driver.settingScreen(AlarmClockSettingActivity.TYPE_EDIT, added))
        assertEquals(listOf(1, 0, 3, 0, 0, 0, 0, 4), edited.dates)
        // Saving unchanged in edit mode gives the same slots and list, so the stored days came
        // back ticked and were not counted twice.
        assertEquals(listOf(1, 3), edited.dateValues)
    }

    @Test
    fun backAndAddModeDeleteCloseWithNothingChanged() {
        driver.store(driver.alarm(6, 0, 2, code = 10))
        val main = driver.startMain().get()
        driver.runServices()

        main.findViewById<android.view.View>(R.id.add_alarm_clock).performClick()
        val add = driver.openSetting(main).get()
        driver.click(main, add, R.id.delete)
        driver.rows(main)[0].performClick()
        driver.idle()
        val edit = driver.openSetting(main).get()
        driver.pick(edit, 9, 0, 5)
        driver.click(main, edit, R.id.back)

        assertTrue(add.isFinishing && edit.isFinishing)
        // Back closes the screen with no result, so click hands nothing to MainActivity.
        assertNull(shadowOf(edit).resultIntent)
        val rows = driver.rows(main)
        assertEquals(listOf("06:00"), rows.map { driver.time(it).text })
        assertEquals("周二  ", driver.label(rows[0]))
        driver.runServices()
        // The stored Tuesday alarm keeps code 10 + 2 after both screens close.
        assertEquals(listOf(12), driver.alarms().map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun destroyedMainActivityNoLongerReceivesEvents() {
        val controller = driver.startMain()
        val main = controller.get()
        controller.pause().stop().destroy()

        RxBus.INSTACE.send(AlarmClockEvent(0, driver.alarm(6, 0)))
        driver.idle()
        // No activity started, so the destroyed MainActivity's bus subscription no longer acts.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}

private fun AppDriver.settingScreen(type: Int, entity: AlarmClockEntity?): Activity {
    val intent = android.content.Intent(app, AlarmClockSettingActivity::class.java)
        .putExtra(AlarmClockSettingActivity.TYPE, type)
        .putExtra(AlarmClockSettingActivity.ENTITY, entity)
    // The parcel hop gives the screen its own copy of the entity; for add mode a null entity is
    // sent as a null extra.
    return Robolectric.buildActivity(AlarmClockSettingActivity::class.java, AppDriver.parcelled(intent)).setup().get()
}

private fun AppDriver.save(setting: Activity): AlarmClockEntity {
    setting.findViewById<android.view.View>(R.id.save).performClick()
    // If save set no result, resultIntent is null and this throws instead of returning an entity.
    val result = AppDriver.parcelled(shadowOf(setting).resultIntent)
    return result.getSerializableExtra(AlarmClockSettingActivity.ENTITY_SAVE) as AlarmClockEntity
}
