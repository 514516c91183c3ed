/*
 * Stand-in for the unserved com.steve.creact.library RecyclerView helper library: only what this
 * app calls, written from its callers.
 */
package com.steve.creact.library.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.steve.creact.library.display.DisplayBean
import com.steve.creact.library.viewholder.BaseRecyclerViewHolder

/**
 * Shows a list of DisplayBeans, one row each. It keeps its own copy of the beans, so callers may
 * reuse the lists they pass.
 */
class CommonRecyclerAdapter : RecyclerView.Adapter<BaseRecyclerViewHolder<*>>() {
    private val beans = ArrayList<DisplayBean<*>>()

    fun loadData(list: List<DisplayBean<*>>) {
        beans.clear()
        beans.addAll(list)
        notifyDataSetChanged()
    }

    fun insertData(position: Int, list: List<DisplayBean<*>>) {
        beans.addAll(position, list)
        notifyItemRangeInserted(position, list.size)
    }

    fun removeData(position: Int) {
        beans.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getItem(position: Int): DisplayBean<*> = beans[position]

    override fun getItemCount(): Int = beans.size

    // The layout is the view type, so a recycled holder always matches its row.
    override fun getItemViewType(position: Int): Int = beans[position].layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<*> {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return beans.first { it.layoutId == viewType }.createHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder<*>, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (beans[position] as DisplayBean<BaseRecyclerViewHolder<*>>).bindHolder(holder)
    }
}
