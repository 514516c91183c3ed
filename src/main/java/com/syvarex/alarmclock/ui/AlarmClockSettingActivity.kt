/*
 * Screen for adding or editing one alarm. The caller passes TYPE, and in edit mode an
 * AlarmClockEntity under ENTITY, which fills in the time and weekday boxes. Each weekday checkbox
 * listener keeps dates, dateValues and totalData in step. Save builds a new entity from the picker
 * and that state and returns it under ENTITY_SAVE. Delete in edit mode posts an
 * AlarmClockDeleteEvent on RxBus; in both modes it closes the screen.
 */
package com.syvarex.alarmclock.ui

import android.app.Activity
import android.content.Intent
import android.widget.TimePicker
import com.syvarex.alarmclock.Constant
import com.syvarex.alarmclock.R
import com.syvarex.alarmclock.base.BaseActivity
import com.syvarex.alarmclock.event.AlarmClockDeleteEvent
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.utils.RxBus
import kotlinx.android.synthetic.main.activity_alarm_clock_setting.*
import java.util.Calendar

class AlarmClockSettingActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys: TYPE picks add or edit mode, ENTITY carries the alarm to edit in, and
         * ENTITY_SAVE carries the result out.
         */
        val TYPE = "type"
        val TYPE_ADD = 0//添加
        val TYPE_EDIT = 1//编辑

        val ENTITY = "entity"
        val ENTITY_SAVE = "entity_save"

    }

    private var type = TYPE_ADD
    /**
     * Slots 0..6 hold the day number (position + 1) or 0, and slot 7 gets totalData on save;
     * Monday and Wednesday checked give [1,0,3,0,0,0,0,4].
     */
    private var dates = Array(8) { 0 }
    /**
     * Sum of the checked day numbers, raised or lowered in updateCheck as each box changes.
     */
    private var totalData = 0
    private var entity: AlarmClockEntity? = null
    private var hour = 0
    private var minute = 0
    private var pendingIntentRequestCode = 0
    /**
     * Checked day numbers in the order they were checked, removed by value when unchecked.
     */
    private var dateValues = arrayListOf<Int>()
    private var action = ""

    override val layout: Int get() = R.layout.activity_alarm_clock_setting

    override fun initView() {
        type = intent.getIntExtra(TYPE, TYPE_ADD)
        back.setOnClickListener { finish() }
        save.setOnClickListener {
            // The total is written into the last slot before the array is copied into the entity.
            dates[dates.size - 1] = totalData

            val entity = AlarmClockEntity()
            entity.hour = timepicker.currentHour
            entity.minute = timepicker.currentMinute
            entity.isChoose = true
            entity.dates = dates.toMutableList()
            entity.pendingIntentRequestCode = pendingIntentRequestCode
            entity.action = action
            entity.dateValues = dateValues
            setResult(Activity.RESULT_OK, Intent().putExtra(ENTITY_SAVE, entity))
            finish()
        }
        delete.setOnClickListener {
            // Only edit mode has an entity to delete; the !! relies on it being loaded in
            // initView.
            if (type == TYPE_EDIT) {
                RxBus.INSTACE.send(
                    AlarmClockDeleteEvent(
                        entity!!
                    )
                )
            }
            finish()
        }

        timepicker.setIs24HourView(true)
        initTime()
        // Listeners must be attached before updateEditDates checks boxes, so those checks run
        // through updateCheck and fill dates and totalData; otherwise an edited alarm would save
        // with no days.
        initCheckBox()

        when (type) {
            TYPE_ADD -> updateAddTime()
            TYPE_EDIT -> {
                entity = intent.getSerializableExtra(ENTITY) as AlarmClockEntity
                updateEditTime()
                updateEditDates()
            }
        }
        // The picker is set once after either branch has filled hour and minute.
        timepicker.currentHour = hour
        timepicker.currentMinute = minute
    }

    private fun initTime() {
        timepicker.setOnTimeChangedListener { _: TimePicker, hourOfDay: Int, minuteOfHour: Int ->
            timepicker.currentHour = hourOfDay
            timepicker.currentMinute = minuteOfHour
        }
    }

    private fun updateAddTime() {
        val instance = Calendar.getInstance()
        hour = instance.get(Calendar.HOUR_OF_DAY)
        minute = instance.get(Calendar.MINUTE)
    }

    private fun updateEditTime() {
        if (entity == null) return
        hour = entity!!.hour
        minute = entity!!.minute
        pendingIntentRequestCode = entity!!.pendingIntentRequestCode
        // Throws if the edited entity has a null action.
        action = entity!!.action!!
    }

    private fun updateEditDates() {
        if (entity == null) return
        // The list is the entity's own, so removeAt below shortens entity.dates itself.
        val dateList = entity!!.dates!!
        // The last element holds the summed total, not a day
        dateList.removeAt(dateList.size -1)
        // Each match checks a box, whose listener records the day; values matching no constant are
        // ignored.
        dateList.forEach {
            when (it) {
                Constant.ONE -> one.isChecked = true
                Constant.TWO -> two.isChecked = true
                Constant.THREE -> three.isChecked = true
                Constant.FOUR -> four.isChecked = true
                Constant.FIVE -> five.isChecked = true
                Constant.SIX -> six.isChecked = true
                Constant.SEVEN -> seven.isChecked = true
            }
        }
    }

    private fun initCheckBox() {
        one.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(0, isChecked)
        }
        two.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(1, isChecked)
        }
        three.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(2, isChecked)
        }
        four.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(3, isChecked)
        }
        five.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(4, isChecked)
        }
        six.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(5, isChecked)
        }
        seven.setOnCheckedChangeListener { _, isChecked ->
            updateCheck(6, isChecked)

        }
    }

    /**
     * Android calls the listener only when the state changes, so each add is paired with one later
     * subtract and totalData stays equal to the sum of checked days.
     */
    private fun updateCheck(position: Int, isCheck: Boolean) {
        val data = position + 1
        if (isCheck) {
            dates[position] = data
            dateValues.add(data)
            totalData += data
        } else {
            dates[position] = 0
            dateValues.remove(data)
            totalData -= data
        }
    }
}
