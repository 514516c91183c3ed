/*
 * Date helpers that read the current date and weekday from a fresh Calendar, so results follow the
 * device clock and default time zone.
 */
package com.syvarex.alarmclock.utils

import com.syvarex.alarmclock.Constant
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class StringUtils {
    companion object {
        /**
         * Read afresh on each use, so "today" and the weekday follow the clock past midnight.
         */
        val calendar: Calendar get() = Calendar.getInstance()

        /**
         * Joins today's date with the time and parses the result. time must be hour and minute
         * joined by a hyphen, e.g. "07-30", which gives today at 07:30 local time; text that does
         * not parse throws ParseException.
         */
        @Throws(ParseException::class)
        fun dateToStamp(time: String): Long {
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, hence the +1.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val s = "$year-$month-$day-$time"

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm")
            val date = simpleDateFormat.parse(s)  //将字符串转换为date类型
            return date.time            //调用Date类里的方法getTime()，返回一个long型
        }

        fun getHHmm(timestamp: Long): String {
            val simpleDateFormat = SimpleDateFormat("HH:mm")
            return simpleDateFormat.format(Date(timestamp))
        }

        fun getWeek(): Int {
            var week: Int = 0
            // Calendar starts the week on Sunday; this maps Monday to Constant.ONE through Sunday
            // to Constant.SEVEN, and 0 is kept only if no case matches.
            when (calendar.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> week = Constant.ONE
                Calendar.TUESDAY -> week = Constant.TWO
                Calendar.WEDNESDAY -> week = Constant.THREE
                Calendar.THURSDAY -> week = Constant.FOUR
                Calendar.FRIDAY -> week = Constant.FIVE
                Calendar.SATURDAY -> week = Constant.SIX
                Calendar.SUNDAY -> week = Constant.SEVEN
            }
            return week
        }
    }
}
