/*
 * Every row goes through ViewHolder.get, which reuses a recycled row's holder when that row came
 * from the same layout. convert then fills the row with the item at that position. datas is read
 * on each call, so callers change the list in place and then call notifyDataSetChanged.
 */
package com.dallator.hsuser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * List adapter over datas, one layout for every row; subclasses fill a row in convert.
 */
abstract class CommonAdapter<T>(protected val mContext: Context, protected val datas: List<T>, private val layoutId: Int) : BaseAdapter() {

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): T = datas[position]

    /**
     * The id is the position, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder = ViewHolder.get(mContext, convertView, parent, layoutId, position)
        convert(holder, getItem(position))
        return holder.convertView
    }

    abstract fun convert(helper: ViewHolder, item: T)
}
