package com.dallator.hsuser.adapter

import android.support.v7.widget.RecyclerView

/**
 * RecyclerView adapter over a list; subclasses make and bind the rows.
 */
abstract class BaseRecyclerAdapter<T>(protected val datas: List<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Counts the list as it is now; callers notify after they change it.
     */
    override fun getItemCount(): Int = datas.size
}
