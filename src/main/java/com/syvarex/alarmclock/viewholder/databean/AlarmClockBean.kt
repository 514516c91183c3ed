/*
 * Adapts one AlarmClockEntity to the list adapter: the row layout id, a holder for the inflated
 * view, and a bind that hands that holder the current entity.
 */
package com.syvarex.alarmclock.viewholder.databean

import android.view.View
import com.steve.creact.library.display.DisplayBean
import com.syvarex.alarmclock.model.AlarmClockEntity
import com.syvarex.alarmclock.viewholder.AlarmClockHolder

/**
 * One alarm row: AlarmClockHolder shows the entity held here.
 */
class AlarmClockBean(private var entity: AlarmClockEntity) : DisplayBean<AlarmClockHolder>() {

    /**
     * Takes effect only when the adapter next binds this row.
     */
    fun setData(entity: AlarmClockEntity) {
        this.entity = entity
    }

    override val layoutId: Int get() = AlarmClockHolder.LAYOUT_ID

    override fun createHolder(itemView: View): AlarmClockHolder = AlarmClockHolder(itemView)

    override fun bindHolder(holder: AlarmClockHolder) {
        holder.setData(entity)
    }
}
