/*
 * Base for the app's screens: each subclass supplies a layout id and initView, and owns one
 * CompositeDisposable for its Rx subscriptions.
 */
package com.syvarex.alarmclock.base

import android.app.Activity
import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Sets each screen's layout, then calls initView; subscriptions handed to addSubscribe end with
 * the activity.
 */
abstract class BaseActivity : Activity() {
    private val subscriptions = CompositeDisposable()

    abstract val layout: Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        initView()
    }

    fun addSubscribe(disposable: Disposable) {
        subscriptions.add(disposable)
    }

    override fun onDestroy() {
        // clear disposes every added subscription before super.onDestroy runs, and unlike dispose
        // it leaves the container usable.
        subscriptions.clear()
        super.onDestroy()
    }
}
