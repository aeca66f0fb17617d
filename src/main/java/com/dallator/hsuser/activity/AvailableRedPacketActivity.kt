/*
 * Shows the red packets a shop can use, lets the user pick one and hands the choice back to the
 * calling screen. setContentView reads the shop id and any previously chosen packet from the
 * intent. initMyViews builds the list adapter. Each refresh goes through initData to the API,
 * which marks the earlier choice and passes the rows to updateData. Tapping a row returns it with
 * RESULT_OK under "item"; the "no use" button returns result code 2 with no packet.
 */
package com.dallator.hsuser.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import java.text.SimpleDateFormat

class AvailableRedPacketActivity : BaseSwipeCommonActivity<AvailableRedPacketEntity.DataBean>() {

    private var shopId: String? = null
    /**
     * Starts as the packet passed in under "item" and becomes the tapped packet; initData compares
     * ids against it to mark the matching row.
     */
    var selectData: AvailableRedPacketEntity.DataBean? = null
    @SuppressLint("SimpleDateFormat")
    val sf = SimpleDateFormat("yyyy-MM-dd")
    override fun setContentView() {
        setContentView(R.layout.activity_available_red_packet)
        swipeLayout = findViewById(R.id.redpacket_swipelayout)
        findViewById<TextView>(R.id.title_tv).text = "使用红包"
        shopId = intent.getStringExtra("shopId")
        // The "item" extra is optional; without it selectData stays null and no row is pre-marked
        // after loading.
        if (intent.getSerializableExtra("item") != null)
            selectData = intent.getSerializableExtra("item") as AvailableRedPacketEntity.DataBean

    }

    override fun initMyViews() {
        adapter = object : CommonAdapter<AvailableRedPacketEntity.DataBean>(context, dataLists, R.layout.item_red_available) {
            override fun convert(helper: ViewHolder, item: AvailableRedPacketEntity.DataBean) {
                helper.getConvertView().findViewById<TextView>(R.id.red_packet_item_amount).text = "￥" + item.amount
                helper.getConvertView().findViewById<TextView>(R.id.red_packet_item_desc).text = "买单立减" + item.amount + "元"
                helper.getConvertView().findViewById<TextView>(R.id.red_packet_shop_name).text = item.shopName.toString()
                // A null validDate still shows the label, followed by an empty date.
                helper.getConvertView().findViewById<TextView>(R.id.red_term_of_validity).text = "有效期至： " + if (item.validDate == null) "" else sf.format(item.validDate)
                val other_iocn_left = helper.getConvertView().findViewById<LinearLayout>(R.id.other_iocn_left)
                other_iocn_left.background = resources.getDrawable(R.mipmap.other_iocn_myredleft)
                val other_iocn_right = helper.getConvertView().findViewById<RelativeLayout>(R.id.other_iocn_right)
                other_iocn_right.background = resources.getDrawable(R.mipmap.other_iocn_myredright)
                // select is a nullable Boolean, so both null and false show the unselected icon;
                // only true shows the selected one.
                run {
                    if (item.select != null) {
                        if (item.select) {
                            helper.getConvertView().findViewById<ImageView>(R.id.red_packet_select).setImageResource(R.mipmap.mine_xuanzhong_icon)
                        } else
                            helper.getConvertView().findViewById<ImageView>(R.id.red_packet_select).setImageResource(R.mipmap.mine_xuan_icon)
                    } else
                        helper.getConvertView().findViewById<ImageView>(R.id.red_packet_select).setImageResource(R.mipmap.mine_xuan_icon)
                }
                // A tap marks the row, stores it, returns it to the caller with RESULT_OK under
                // "item" and closes the screen. Other rows' select flags are not cleared.
                helper.getConvertView().setOnClickListener {
                    item.select = true
                    selectData = item
                    notifyDataSetChanged()
                    setResult(Activity.RESULT_OK, Intent().putExtra("item", item))
                    finish()

                }

            }

        }
        findViewById<ListView>(R.id.redpacket_list).adapter = adapter

    }

    override fun getRefreshData() {
        initData()
    }

    /**
     * The list is never paged, so load-more only stops the indicator.
     */
    override fun getLoadMoreData() {
        stopRefreshAndLoad()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.rLeft -> finish()
            // Result code 2, not RESULT_OK, tells the caller to apply no packet. The "item" extra
            // is not sent back.
            R.id.layout_no_use -> {
                this.setResult(2)
                selectData = null
                finish()
            }
        }
    }

    private fun initData() {

        // The request has no page argument, so each response replaces the list with the full set
        // of shop "RECEIVE"/"ALIVE" packets; load-more has nothing further to fetch.
        Api.getRedPacketList("", shopId, "RECEIVE", "ALIVE", object : Cback<AvailableRedPacketEntity> {
            override fun onSuccess(data: AvailableRedPacketEntity) {
                // The API callback may arrive off the main thread, so all dialog, indicator and
                // list work is posted to the UI thread.
                runOnUiThread {
                    dialogCancel()
                    stopRefreshAndLoad()
                    // A null data field leaves the current list as it was; only the dialog and
                    // indicators are stopped.
                    if (data.data != null) {
                        if (selectData != null) {
                            Log.v("+++++++id", selectData?.id)
                            data.data.forEach {
                                Log.v("+++++++red", it.id)
                                // Rows are matched by id, not by reference. For example, if
                                // selectData.id is "7", only the row whose id is "7" gets select =
                                // true.
                                if (it.id == selectData?.id) {
                                    it.select = true
                                }
                            }
                        }
                        updateData(data.data)
                    }
                }
            }

            // On failure the list is left unchanged; the dialog closes, the error is shown, and
            // refresh and load-more stop.
            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    stopRefreshAndLoad()
                }

            }
        })
    }
}
