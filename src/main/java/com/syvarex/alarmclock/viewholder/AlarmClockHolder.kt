/*
 * Binds one alarm entity to a list row: the zero-padded time, an on/off switch whose state also
 * sets the time text colour, and a repeat label built from the entity's dates. User actions are
 * not handled here; flipping the switch or tapping the row posts an event on RxBus carrying the
 * adapter position at that moment.
 */
package com.syvarex.alarmclock.viewholder

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvarex.alarmclock.Constant
import com.syvarex.alarmclock.R
import com.syvarex.alarmclock.event.AlarmClockEvent
import com.syvarex.alarmclock.event.AlarmClockSwitchEvent
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.utils.RxBus
import com.steve.creact.library.viewholder.BaseRecyclerViewHolder
import java.util.Calendar

class AlarmClockHolder(itemView: View) : BaseRecyclerViewHolder<AlarmClockEntity>(itemView) {
    override fun setData(item: AlarmClockEntity?) {
        if (item == null) {
            return
        }
        val switchView = getView(R.id.switch_clock) as Switch
        val time = getView(R.id.time) as TextView
        val dateListTxt = getView(R.id.date_list) as TextView
        val isChoose = item.isChoose
        var hour = item.hour.toString()
        var minute = item.minute.toString()
        // Dates must be non-null and non-empty, because the last entry is read below.
        val dates = item.dates!!
        switchView.isChecked = isChoose
        if (isChoose) {
            time.setTextColor(ContextCompat.getColor(context, R.color.black))
        } else {
            time.setTextColor(ContextCompat.getColor(context, R.color.text_name_default))
        }
        switchView.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                if (checked) {
                    time.setTextColor(ContextCompat.getColor(context, R.color.black))
                } else {
                    time.setTextColor(ContextCompat.getColor(context, R.color.text_name_default))
                }
                // adapterPosition is read when the switch flips, not when the row is bound, so it
                // follows later reordering.
                RxBus.INSTACE.send(AlarmClockSwitchEvent(checked, adapterPosition))
            }
        })
        // Single-digit values get a leading zero, so hour 7 and minute 5 show as "07:05".
        if (hour.length == 1) hour = "0$hour"
        if (minute.length == 1) minute = "0$minute"
        time.text = "$hour:$minute"
        // The last entry of dates marks the repeat mode; the others are the chosen weekdays
        val dateList: CharSequence = if (dates.get(dates.size - 1) == Constant.NEXT) {
            val c = Calendar.getInstance();
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)
            // Once the current time has reached the alarm time, the NEXT label is shown; otherwise
            // TODAY. For an 8:30 alarm, a clock of 8:30 or 9:00 gives NEXT, and 8:29 gives TODAY.
            if (hour >= item.hour && (hour != item.hour || minute >= item.minute)) Constant.DATE_MAP.get(
                Constant.NEXT
            ).toString() else Constant.DATE_MAP.get(Constant.TODAY).toString()
        } else if (dates.get(dates.size - 1) == Constant.EVERY) {
            Constant.DATE_MAP.get(Constant.EVERY).toString()
        } else {
            val sb: StringBuilder = StringBuilder()
            // The last entry is skipped as the mode marker, and only values above zero are listed,
            // each followed by two spaces.
            for (i in 0 until dates.size - 1) {
                val day = dates.get(i)
                if (day > 0) {
                    sb.append(Constant.DATE_MAP.get(day).toString() + "  ")
                }
            }
            sb.toString()
        }
        dateListTxt.text = dateList
        setOnClickListener(R.id.layout, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Sends both the position and the bound entity so the receiver can open that
                // alarm.
                RxBus.INSTACE.send(AlarmClockEvent(adapterPosition, item))
            }
        })
    }

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val LAYOUT_ID = R.layout.item_list_alarm_clock;
    }


}
