/*
 * getItemViewDataType must return an index from 0 to layoutIds.size - 1. That index is both the
 * ListView view type and the layout picked in getView. For example, with two layouts a return of 1
 * inflates the second, while 2 falls outside layoutIds.
 */
package com.dallator.hsuser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * List adapter with one layout per row type: getItemViewDataType picks the index into layoutIds.
 */
abstract class CommonAdapter2<T>(protected val mContext: Context, protected val datas: List<T>, private vararg val layoutIds: Int) : BaseAdapter() {

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): T = datas[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * One view type per given layout, so recycled rows are only handed back to rows of the same
     * type.
     */
    override fun getViewTypeCount(): Int = layoutIds.size

    override fun getItemViewType(position: Int): Int = getItemViewDataType(getItem(position))

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // ViewHolder.get also compares the layout id before reusing a recycled row.
        val holder = ViewHolder.get(mContext, convertView, parent, layoutIds[getItemViewType(position)], position)
        convert(holder, getItem(position))
        return holder.convertView
    }

    abstract fun getItemViewDataType(item: T): Int

    abstract fun convert(helper: ViewHolder, item: T)
}
