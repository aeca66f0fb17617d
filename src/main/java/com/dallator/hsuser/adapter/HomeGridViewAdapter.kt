package com.dallator.hsuser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dallator.hsuser.R
import com.dallator.hsuser.entity.IconEntity

/**
 * One page of the home icon grid: the slice of pageSize icons that starts at page * pageSize.
 * Positions are indexes into the whole list, so a click maps straight to its icon.
 */
class HomeGridViewAdapter(private val context: Context, private val datas: List<IconEntity.DataBean>, private val page: Int, private val pageSize: Int) : BaseAdapter() {

    /**
     * The last page holds the remainder, e.g. 10 icons with pageSize 8: page 0 shows 8 and page 1
     * shows 2.
     */
    override fun getCount(): Int = Math.min(pageSize, datas.size - page * pageSize)

    /**
     * Offset by the page start, e.g. page 1, position 0 gives icon 8.
     */
    override fun getItem(position: Int): IconEntity.DataBean = datas[position + page * pageSize]

    /**
     * The id is the index in the whole list, the same index getItem reads.
     */
    override fun getItemId(position: Int): Long = (position + page * pageSize).toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder = ViewHolder.get(context, convertView, parent, R.layout.item_home_icon, position)
        val item = getItem(position)
        holder.getView<TextView>(R.id.tv_icon_title).text = item.title
        // The default image shows while loading and when the url fails.
        Glide.with(context).load(item.img_url).placeholder(R.mipmap.other_iocn_defaulttu)
            .error(R.mipmap.other_iocn_defaulttu).into(holder.getView<ImageView>(R.id.iv_icon))
        return holder.convertView
    }
}
