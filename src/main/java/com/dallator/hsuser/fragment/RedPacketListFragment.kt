/*
 * Shows a paged list of red packets filtered by a status and a dateStatus passed in through the
 * fragment arguments. newInstance stores the two filters in a Bundle, initArguments reads them
 * back, setContentView inflates the layout, and initMyViews builds an adapter with three row
 * layouts chosen from each item's status pair. Becoming visible or resuming calls initData
 * whenever mSwitch is true, which requests page pageNumber with 20 items from
 * Api.getRedPacketList. The callback runs on the UI thread, swaps between the empty layout and the
 * list, and hands the items to updateData.
 */
package com.dallator.hsuser.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.adapter.CommonAdapter2
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeLayoutTypesFragment
import com.dallator.hsuser.entity.RedPacketListItemEntity
import com.dallator.hsuser.entity.bean.RedPacketListItem
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class RedPacketListFragment : BaseSwipeLayoutTypesFragment<RedPacketListItem>(), View.OnClickListener {
    /**
     * Null means the filter is passed to the API as null; it is set only by initArguments.
     */
    private var status: String? = null
    private var dateStatus: String? = null
    /**
     * Formats validDate as epoch milliseconds, for example "2024-01-05 14:30" style output.
     */
    val sf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    val bf = DecimalFormat("0.00")

    companion object {
        // An empty status or a null or empty dateStatus leaves its key out of the Bundle, so the
        // matching field stays null.
        fun newInstance(status: String, dateStatus: String?): RedPacketListFragment {
            val fragment = RedPacketListFragment()
            val b = Bundle()
            if (status.isNotEmpty()) {
                b.putString("status", status)
            }
            if (!dateStatus.isNullOrEmpty()) {
                b.putString("dateStatus", dateStatus)
            }


            fragment.arguments = b
            return fragment
        }

    }

    override fun initArguments() {
        // A missing key leaves status null, while dateStatus is reset to null explicitly below.
        if (arguments.containsKey("status")) {
            status = arguments.getString("status")
        }
        dateStatus = if (arguments.containsKey("dateStatus")) {
            arguments.getString("dateStatus")
        } else {
            null
        }
    }

    override fun setContentView() {
        // Inflated without a parent; the base class receives the root through v.
        v = inflater.inflate(R.layout.fragment_red_packet_list, null, false)
        swipeLayout = v.findViewById(R.id.redpacket_swipelayout)
        val no_datas_text = v.findViewById<TextView>(R.id.no_datas_text)
        // Shown when the first page comes back empty; tapping its layout closes the activity.
        no_datas_text.text = Html.fromHtml("暂无红包")
        v.findViewById<LinearLayout>(R.id.no_datas_layout).setOnClickListener(this)
    }

    override fun initMyViews() {

        listView = v.findViewById(R.id.redpacket_list)

        // setUserVisibleHint and onResume fetch data only while mSwitch is true.
        mSwitch = true
        adapter = object : CommonAdapter2<RedPacketListItem>(context, dataLists, R.layout.red_packet_list_item, R.layout.red_packet_list_item2, R.layout.red_packet_list_item3) {
            // 0: usable or not yet started, 1: expired, 2: used or locked
            override fun getItemViewDataType(item: RedPacketListItem): Int {
                // Any other pair, such as RECEIVE with an unknown dateStatus, reaches !! and
                // throws NullPointerException.
                return when (item.status) {
                    "RECEIVE" -> when (item.dateStatus) {
                        "ALIVE", "NOTBEGIN" -> 0
                        "END" -> 1
                        else -> null
                    }
                    "USE", "LOCK" -> 2
                    else -> null
                }!!
            }

            override fun convert(helper: ViewHolder, item: RedPacketListItem) {
                // Amount is rendered with two decimals, so an amount of 5 shows "￥5.00".
                helper.convertView.findViewById<TextView>(R.id.red_packet_item_amount).text = "￥" + bf.format(item.amount.toDouble())
                helper.convertView.findViewById<TextView>(R.id.red_packet_item_desc).text = "买单立减" + bf.format(item.amount.toDouble()) + "元"
                // A null or empty shopName shows as blank text.
                helper.convertView.findViewById<TextView>(R.id.red_packet_shop_name).text = if (item.shopName.isNullOrEmpty()) "" else item.shopName!!

                // The prefix is always shown; a null validDate leaves only the prefix.
                helper.convertView.findViewById<TextView>(R.id.red_term_of_validity).text = "有效期至: " + if (item.validDate == null) {
                    ""
                } else sf.format(item.validDate!!.toLong())
                // Only NOTBEGIN and ALIVE set the button here; END, USE and LOCK leave it as it
                // already is.
                when (item.status) {
                    "RECEIVE" -> when (item.dateStatus) {
                        "NOTBEGIN" -> {
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).isEnabled = false
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).text = "未开始"
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).setBackgroundResource(R.drawable.red_packet_btn_unclick)
                        }
                        "ALIVE" -> {
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).isEnabled = true
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).text = "进店使用"
                            helper.convertView.findViewById<Button>(R.id.use_red_packet_now).setBackgroundResource(R.drawable.red_pacekt_item_btn_selector)
                        }
                        "END" -> {
                        }
                    }
                    "USE" -> {
                    }
                    "LOCK" -> {
                    }
                }

                // Set on every row; a button disabled by the NOTBEGIN branch does not deliver the
                // click.
                helper.convertView.findViewById<Button>(R.id.use_red_packet_now).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Opens the shop page with the item's shopId as the "shopId" extra.
                        startActivity(Intent(context, ShopDetailActivity::class.java).putExtra("shopId", item.shopId))
                    }

                })

            }
        }
        listView!!.adapter = adapter

    }

    /**
     * Fetches before calling super, so a visible tab reloads each time it is shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && mSwitch) {
            getRefreshData()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Also reloads on every resume, so showing the tab and then resuming can request data twice.
     */
    override fun onResume() {
        if (mSwitch) {
            getRefreshData()
        }
        super.onResume()
    }

    /**
     * Refresh and load more share initData; which page is fetched depends only on pageNumber at
     * call time.
     */
    override fun getRefreshData() {

        initData()
    }

    override fun getLoadMoreData() {
        initData()
    }

    private fun initData() {
        // The progress dialog is closed in both onSuccess and onErr.
        showProgessDialog(true)
        // Page size is fixed at 20; the two nulls are passed unchanged with the stored filters.
        Api.getRedPacketList(pageNumber, 20, null, null, status, dateStatus, object : Cback<RedPacketListItemEntity> {
            override fun onSuccess(data: RedPacketListItemEntity) {
                // Callbacks may arrive off the main thread; if the fragment has no activity,
                // nothing runs.
                activity?.runOnUiThread {
                    dialogCancel()
                    stopRefreshAndLoad()
                    // The empty layout is shown only for an empty first page; an empty later page
                    // keeps the list visible.
                    if (pageNumber == 1 && data.data.isNullOrEmpty()) {
                        v.findViewById<LinearLayout>(R.id.no_datas_layout).visibility = View.VISIBLE
                        v.findViewById<SuperSwipeRefreshLayout>(R.id.redpacket_swipelayout).visibility = View.GONE
                    } else {
                        view.findViewById<LinearLayout>(R.id.no_datas_layout).visibility = View.GONE
                        v.findViewById<SuperSwipeRefreshLayout>(R.id.redpacket_swipelayout).visibility = View.VISIBLE
                    }
                    // A null list skips updateData, so the current rows stay.
                    if (data.data != null) {
                        updateData(data.data!!)
                    }
                }

            }

            override fun onErr(errCode: String, errorDesc: String) {
                activity?.runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    stopRefreshAndLoad()
                }
            }

        })
    }

    /**
     * The only click handled is the empty layout, which finishes the host activity.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.no_datas_layout -> {
                activity.finish()
            }
        }
    }
}
