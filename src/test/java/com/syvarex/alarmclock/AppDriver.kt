/*
 * Tests use it in order: store alarms, call startMain, act on rows or the setting screen, then
 * call runServices before reading alarms(), since the app only queues service intents. controllers
 * lets after() end every activity built here, and every intent delivered to a screen or service
 * first goes through parcelled.
 */
package com.syvarex.alarmclock

import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.ui.AlarmClockSettingActivity
import com.syvarex.alarmclock.ui.MainActivity
import com.syvarex.alarmclock.utils.DataUtils
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Runs the app as Android joins it: the launcher starts MainActivity, started activities and
 * services are resolved through the manifest, intents cross the process boundary as parcels.
 * As a test rule it fixes the clock before each test and ends its activities after it.
 */
class AppDriver : ExternalResource() {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<*>>()

    /** Puts the local clock at about 12:30, so time-dependent cases hold at any hour. */
    override fun before() {
        // Example: at 20:00 UTC this is 1200, so the offset is (750 - 1200 + 1440) % 1440 = 990,
        // which the next step folds to -450; local time is then 1200 - 450 = 750 minutes, 12:30.
        val minuteOfDayUtc = System.currentTimeMillis() / 60_000 % (24 * 60)
        var offset = (12 * 60 + 30 - minuteOfDayUtc + 24 * 60) % (24 * 60)
        // Keeps the offset within twelve hours either side of UTC.
        if (offset > 12 * 60) offset -= 24 * 60
        // Minutes become the milliseconds SimpleTimeZone takes, and setDefault changes the zone
        // Calendar.getInstance uses for the rest of the test process.
        TimeZone.setDefault(SimpleTimeZone((offset * 60_000).toInt(), "Half past noon"))
    }

    /** Today at hour:minute on the fixed clock, as the service computes it. */
    fun today(hour: Int, minute: Int): Long = Calendar.getInstance().run {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // The date fields stay at today in the default zone, so after a test shifts the zone this
        // gives the new local day.
        timeInMillis
    }

    /** Today's weekday, Monday = 1 through Sunday = 7. */
    fun weekday(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /** An alarm as the setting screen saves it: slots for days 1-7, then their sum. */
    fun alarm(hour: Int, minute: Int, vararg days: Int, code: Int = 10, on: Boolean = true) = AlarmClockEntity().apply {
        this.hour = hour
        this.minute = minute
        isChoose = on
        // Example: days 1 and 3 give [1, 0, 3, 0, 0, 0, 0, 4].
        dates = (1..7).map { if (it in days) it else 0 }.plus(days.sum()).toMutableList()
        dateValues = days.toMutableList()
        pendingIntentRequestCode = code
        // Plain concatenation: 7, 30 and code 10 give "73010", and 6, 0 and 10 give "6010".
        action = "$hour$minute$code"
    }

    fun store(vararg alarms: AlarmClockEntity) {
        // init with the app context comes before save.
        DataUtils.init(app)
        DataUtils.save(arrayListOf(*alarms))
    }

    fun startMain(): ActivityController<MainActivity> {
        // The launch intent comes from the manifest's launcher entry, and the !! fails the test if
        // there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch)
        controllers.add(main)
        main.setup()
        idle()
        return main
    }

    /** Opens the screen MainActivity last started for a result. */
    fun openSetting(main: MainActivity): ActivityController<AlarmClockSettingActivity> {
        // Peek leaves the entry queued because click later takes it with
        // nextStartedActivityForResult to route the result, so openSetting must come before click.
        val started = shadowOf(main).peekNextStartedActivityForResult()
        // The parcel hop gives the setting screen its own copy of any entity extra.
        val setting = Robolectric.buildActivity(AlarmClockSettingActivity::class.java, parcelled(started.intent))
        controllers.add(setting)
        setting.setup()
        return setting
    }

    /** Closes the setting screen with its view clicked, handing its result back to MainActivity. */
    fun click(main: MainActivity, setting: Activity, id: Int) {
        setting.findViewById<View>(id).performClick()
        idle()
        val started = shadowOf(main).nextStartedActivityForResult
        val result = shadowOf(setting)
        // A screen closed without a result hands nothing back.
        if (result.resultIntent != null) {
            shadowOf(main).receiveResult(started.intent, result.resultCode, parcelled(result.resultIntent))
        }
        idle()
    }

    fun pick(setting: Activity, hour: Int, minute: Int, vararg days: Int) {
        val picker = setting.findViewById<TimePicker>(R.id.timepicker)
        picker.currentHour = hour
        picker.currentMinute = minute
        // Day n ticks DAY_IDS[n - 1], so days run 1-7; this only ticks boxes and never clears
        // them.
        days.forEach { setting.findViewById<CheckBox>(DAY_IDS[it - 1]).isChecked = true }
    }

    fun addAlarm(main: MainActivity, hour: Int, minute: Int, vararg days: Int) {
        main.findViewById<View>(R.id.add_alarm_clock).performClick()
        val setting = openSetting(main).get()
        pick(setting, hour, minute, *days)
        click(main, setting, R.id.save)
    }

    fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.list_alarm_clock)
        // Without a window nothing lays the list out. This fixed 480 by 4000 pass creates the row
        // views, and rows beyond that height would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun time(row: View): TextView = row.findViewById(R.id.time)
    fun label(row: View): String = row.findViewById<TextView>(R.id.date_list).text.toString()
    fun switch(row: View): Switch = row.findViewById(R.id.switch_clock)

    /** Starts every service intent sent so far as Android does: resolved, then onStartCommand. */
    fun runServices() {
        while (true) {
            // Taking each intent off the queue until none is left also runs services started while
            // this loop is going on.
            val intent = shadowOf(app as android.app.Application).nextStartedService ?: break
            // Only an intent matching a service declared in the manifest resolves; otherwise the
            // !! fails.
            val info = app.packageManager.resolveService(intent, 0)!!.serviceInfo
            val type = Class.forName(info.name).asSubclass(Service::class.java)
            val service = Robolectric.buildService(type, parcelled(intent)).create().startCommand(0, 1)
            // Idling every looper lets work the service posted elsewhere finish before destroy.
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
            service.destroy()
        }
    }

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Ends every activity still open, so none keeps listening on the process-wide RxBus. */
    override fun after() = controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    companion object {
        /**
         * Index n - 1 holds the check box for day n.
         */
        val DAY_IDS = intArrayOf(R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven)
        const val DAY = 24 * 60 * 60 * 1000L

        fun parcelled(intent: Intent): Intent {
            val parcel = Parcel.obtain()
            intent.writeToParcel(parcel, 0)
            // Rewinds so createFromParcel reads what writeToParcel wrote, and the copy is made
            // before the parcel is recycled.
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        }
    }
}
