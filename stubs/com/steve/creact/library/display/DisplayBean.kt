/*
 * Stand-in for the unserved com.steve.creact.library RecyclerView helper library: only what this
 * app calls, written from its callers.
 */
package com.steve.creact.library.display

import android.view.View
import com.steve.creact.library.viewholder.BaseRecyclerViewHolder

/**
 * One row of a CommonRecyclerAdapter: the layout it inflates, the holder it makes and how it binds
 * it.
 */
abstract class DisplayBean<VH : BaseRecyclerViewHolder<*>> {
    abstract val layoutId: Int

    abstract fun createHolder(itemView: View): VH

    abstract fun bindHolder(holder: VH)
}
