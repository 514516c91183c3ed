/*
 * Shows the saved alarms in a list, keeps new ones sorted by time of day, and forwards every
 * change to AlarmClockIntentService. initView loads the stored entities through DataUtils and
 * sends a set request for each one. It then subscribes to RxBus, whose edit, switch and delete
 * events drive the list. Adding and editing go through AlarmClockSettingActivity and come back in
 * onActivityResult, which feeds addEntity or updateEntity. addEntity puts the new row at the same
 * index where insertEntities placed the entity, so rows match list entries, and the whole list is
 * written back on every pause.
 */
package com.syvarex.alarmclock.ui

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarex.alarmclock.R
import com.syvarex.alarmclock.base.BaseActivity
import com.syvarex.alarmclock.event.AlarmClockDeleteEvent
import com.syvarex.alarmclock.event.AlarmClockEvent
import com.syvarex.alarmclock.event.AlarmClockSwitchEvent
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.service.AlarmClockIntentService
import com.syvarex.alarmclock.utils.DataUtils
import com.syvarex.alarmclock.utils.RxBus
import com.syvarex.alarmclock.viewholder.AlarmClockHolder
import com.syvarex.alarmclock.viewholder.databean.AlarmClockBean
import com.steve.creact.library.adapter.CommonRecyclerAdapter
import com.steve.creact.library.display.DisplayBean
import io.reactivex.functions.Consumer

class MainActivity : BaseActivity() {

    override val layout: Int get() = R.layout.activity_apps_main

    companion object {
        val REQUEST_ADD = 1
        val REQUEST_EDIT = 2
    }

    private var am: AlarmManager? = null
    /**
     * Counter for request codes given to new alarms; it starts at 0 in each activity instance.
     */
    private var pendingIntentRequestCode: Int = 0
    /**
     * Row index of the alarm being edited; the edit event sets it, and it is read again when the
     * edit result returns.
     */
    private var position: Int = 0
    private var isEmpty: Boolean = true
    private var entities:ArrayList<AlarmClockEntity> = arrayListOf()
    private val adapter:CommonRecyclerAdapter = CommonRecyclerAdapter()
    private val displayBeans:ArrayList<DisplayBean<AlarmClockHolder>> = arrayListOf()
    private val manager:LinearLayoutManager = LinearLayoutManager(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD) {
                // A RESULT_OK reply must carry data, since the !! throws on null.
                val entity = data!!.getSerializableExtra(AlarmClockSettingActivity.ENTITY_SAVE) as AlarmClockEntity

                // A new alarm takes its code from the counter, incremented first and then times
                // ten: the first add in this activity gets 10, the second 20.
                if (entity.pendingIntentRequestCode == 0) {
                    entity.pendingIntentRequestCode = ++pendingIntentRequestCode * 10
                }
                // Without an action, one is built by joining hour, minute and code as text, e.g.
                // hour 7, minute 5, code 10 gives "7510".
                if (TextUtils.isEmpty(entity.action)) {
                    entity.action = entity.hour.toString() + entity.minute.toString() + "" + entity.pendingIntentRequestCode
                }
                addEntity(entity)
            } else if (requestCode == REQUEST_EDIT) {
                val entity = data!!.getSerializableExtra(AlarmClockSettingActivity.ENTITY_SAVE) as AlarmClockEntity
                // The index comes from the field saved when the edit screen was opened, not from
                // the result.
                updateEntity(position, entity)
            }
        } else {
            // Only non-OK results reach the superclass; an OK result with any other request code
            // is dropped.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        // Writes the full list on each pause, so switch, add and edit changes persist;
        // DataUtils.init must already have run in initView.
        DataUtils.save(entities)
        super.onPause()
    }

    override fun initView() {
        // asFlowable delivers on the main thread, so the handlers below touch the views and lists
        // directly.
        val disposable = RxBus.INSTACE.asFlowable()
            .subscribe(Consumer<Any> {
                when (it) {
                    is AlarmClockEvent -> {
                        position = it.position
                        val intent = Intent(this@MainActivity, AlarmClockSettingActivity::class.java)
                        intent.putExtra(AlarmClockSettingActivity.TYPE, AlarmClockSettingActivity.TYPE_EDIT)
                        intent.putExtra(AlarmClockSettingActivity.ENTITY, it.entity)
                        startActivityForResult(intent, REQUEST_EDIT)
                    }
                    is AlarmClockSwitchEvent -> {
                        // Flags the stored entity itself, so the new isChoose value is saved on
                        // the next pause.
                        val entity = entities[it.position]
                        if (it.isCheck) {
                            entity.isChoose = true
                            setAlarm(entity)
                        } else {
                            entity.isChoose = false
                            cancelAlarm(entity)
                        }
                    }

                    is AlarmClockDeleteEvent -> {
                        adapter.removeData(position)
                        cancelAlarm(it.entity)
                        entities.removeAt(position)
                    }

                }
            })
        addSubscribe(disposable)

        val list_alarm_clock = findViewById<RecyclerView>(R.id.list_alarm_clock)
        list_alarm_clock.layoutManager = manager
        am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // DataUtils.init must come before initEntities, because the stored list is read from the
        // directory that init sets.
        DataUtils.init(this)
        initEntities()

        val add_alarm_clock = findViewById<ImageView>(R.id.add_alarm_clock)
        add_alarm_clock.setOnClickListener {
            val intent = Intent(this@MainActivity, AlarmClockSettingActivity::class.java)
            intent.putExtra(AlarmClockSettingActivity.TYPE, AlarmClockSettingActivity.TYPE_ADD)
            startActivityForResult(intent, REQUEST_ADD)
        }

    }

    /**
     * Asks AlarmClockIntentService to schedule the entity; cancelAlarm builds the same intent and
     * differs only in sending TYPE_CANCEL.
     */
    private fun setAlarm(entity: AlarmClockEntity) {

        val intent = Intent()
        intent.action = "com.service.alarmclock"
        intent.setPackage("com.kg.alarmclock")
        intent.putExtra(AlarmClockIntentService.ENTITY, entity)
        intent.putExtra(AlarmClockIntentService.TYPE, AlarmClockIntentService.TYPE_SET)
        startService(intent)
    }

    private fun cancelAlarm(entity: AlarmClockEntity) {
        val intent = Intent()
        intent.action = "com.service.alarmclock"
        intent.setPackage("com.kg.alarmclock")
        intent.putExtra(AlarmClockIntentService.ENTITY, entity)
        intent.putExtra(AlarmClockIntentService.TYPE, AlarmClockIntentService.TYPE_CANCEL)
        startService(intent)
    }

    private fun initEntities() {
        // The cast holds because the list getter builds an ArrayList; an empty or unreadable file
        // gives an empty list here.
        this.entities = DataUtils.list as ArrayList<AlarmClockEntity>
        entities.forEach {
            // Every stored alarm is sent to the service again at start, whatever its isChoose
            // value.
            setAlarm(it)
            val data = AlarmClockBean(it)
            displayBeans.add(data)
        }
        adapter.loadData(displayBeans)
        val list_alarm_clock = findViewById<RecyclerView>(R.id.list_alarm_clock)
        list_alarm_clock.adapter = adapter
    }

    private fun addEntity(entity: AlarmClockEntity) {
        isEmpty = adapter.itemCount == 0
        // displayBeans is reused as a one-item batch, so only the new bean is inserted into the
        // adapter.
        if (displayBeans.size > 0) {
            displayBeans.clear()
        }
        displayBeans.add(AlarmClockBean(entity))
        // The bean goes in at the index where the sorted insert placed the entity, keeping rows
        // and entries aligned.
        val position = insertEntities(entity)
        adapter.insertData(position, displayBeans)
        setAlarm(entity)
    }

    private fun updateEntity(position: Int, entity: AlarmClockEntity) {
        // Updates the existing bean in place instead of replacing it, then redraws every row.
        val old = adapter.getItem(position) as AlarmClockBean
        old.setData(entity)
        // The entity stays at its old index even if its time changed; this method does not
        // re-sort. The old alarm is cancelled first, so days the edit dropped stop ringing.
        cancelAlarm(entities[position])
        entities[position] = entity
        adapter.notifyDataSetChanged()
        setAlarm(entity)
    }

    /**
     * Appends the entity and moves it toward the front by hour, then minute, assuming the list is
     * already sorted; returns its final index. Example: with 06:00 and 08:00 stored, adding 07:30
     * appends it at 2, swaps it past 08:00 since 7 < 8, stops at 06:00, and returns 1. A time
     * equal to an existing one is not swapped, so it lands after that one.
     */
    private fun insertEntities(entity: AlarmClockEntity): Int {
        var pos: Int
        entities.add(entity)
        val count = entities.size
        pos = count - 1
        if (count > 1) {
            var i = pos
            // Stops once the new item stays put, so older items never move.
            while (i >= 1 && i == pos) {
                val current = entities[i]
                val previous = entities[i - 1]
                if (current.hour < previous.hour) {
                    entities[i - 1] = current
                    entities[i] = previous
                    pos--
                } else if (current.hour == previous.hour) {
                    if (current.minute < previous.minute) {
                        entities[i - 1] = current
                        entities[i] = previous
                        pos--
                    }
                }
                i--
            }
        }
        return pos
    }



}
