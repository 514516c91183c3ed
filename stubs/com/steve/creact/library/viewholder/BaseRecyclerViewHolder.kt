/*
 * Stand-in for the unserved com.steve.creact.library RecyclerView helper library: only what this
 * app calls, written from its callers.
 */
package com.steve.creact.library.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val context: Context get() = itemView.context

    abstract fun setData(item: T?)

    fun getView(id: Int): View = itemView.findViewById(id)

    fun setOnClickListener(id: Int, listener: View.OnClickListener) {
        getView(id).setOnClickListener(listener)
    }
}
