package com.syvarex.alarmclock.utils

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * App-wide event bus: send passes any object to current subscribers and drops it when there are
 * none, and asFlowable delivers events on the main thread.
 */
enum class RxBus {
    INSTACE;

    private val _bus = PublishRelay.create<Any>().toSerialized()

    fun send(o: Any) {
        if (hasObservers()) {
            try {
                _bus.accept(o)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun asFlowable(): Flowable<Any> {
        // LATEST keeps only the newest pending event for a subscriber that falls behind.
        return _bus.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun hasObservers(): Boolean {
        return _bus.hasObservers()
    }

}
