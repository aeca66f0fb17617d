/*
 * Shows the user's orders in a pull-to-refresh, load-more list and opens an order's detail screen
 * when a row is tapped. setContentView inflates the layout and hands the swipe layout to the base
 * class. initMyViews binds each OrderItem row through a CommonAdapter over the inherited
 * dataLists. Both refresh and load-more go through loadData, which asks Api.getOrderList for the
 * inherited pageNumber, 20 items at a time, filtered to "COMPLETE". Results come back through
 * Cback and are applied on the UI thread, where the empty view is toggled, rows are passed to
 * updateData and the swipe indicators are stopped.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.OrderItemEntity
import com.dallator.hsuser.entity.bean.OrderItem
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.RoundedImageView
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class OrderCenterActivity : BaseSwipeCommonActivity<OrderItem>() {

    /**
     * Formats order creation times to minute precision for the row's time label.
     */
    val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * Always gives two decimals, so a payPrice of 12.5 shows as 12.50.
     */
    val bf = DecimalFormat("0.00")

    override fun setContentView() {
        setContentView(R.layout.activity_order_center)
        (findViewById<TextView>(R.id.title_tv)).text = "我的订单"
        // Assigned here so the inherited swipe handling has a layout to drive.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.order_swipelayout)
        (findViewById<TextView>(R.id.no_datas_text)).text = Html.fromHtml("暂无订单，<font color='#FF3723'>去买单</font>")
    }

    override fun initMyViews() {
        adapter = object : CommonAdapter<OrderItem>(getContext(), dataLists, R.layout.order_list_item) {
            override fun convert(helper: ViewHolder, item: OrderItem) {
                val itemView = helper.convertView
                // Center-crops the shop logo and rounds its corners with radius 3; the same
                // default image covers both loading and load failure.
                Glide.with(getContext()).load(item.shopLogo).placeholder(R.mipmap.other_iocn_defaulttu).error(R.mipmap.other_iocn_defaulttu)
                        .transform(CenterCrop(getContext()), GlideRoundTransform(getContext(), 3))
                        .into(itemView.findViewById<RoundedImageView>(R.id.order_list_itemimg))
                // A null shop name becomes an empty label rather than the text "null".
                itemView.findViewById<TextView>(R.id.order_list_shop_name).text = if (item.shopName == null) "" else item.shopName
                itemView.findViewById<TextView>(R.id.order_list_time).text = sf.format(item.createDate)
                // Only CANCEL and COMPLETE get a label; INIT and any unknown status leave the
                // field blank.
                itemView.findViewById<TextView>(R.id.order_status).text = when (item.status) {
                    "INIT" -> ""
                    "CANCEL" -> "已取消"
                    "COMPLETE" -> "已完成"
                    else -> ""
                }
                // Visibility is set in both branches so a row view reused for another item does
                // not keep the badge state of the earlier one.
                if (item.isBoutiqueEnabled()) {
                    itemView.findViewById<ImageView>(R.id.order_list_longshuai).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.order_list_longshuai).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.order_list_amount).text = "实付: ￥${bf.format(item.payPrice.toDouble())}"
                itemView.findViewById<TextView>(R.id.order_list_add_integral).text = "+${item.integralProduce}积分"
                // The whole OrderItem goes into the intent under "order", so it must stay
                // serializable or parcelable for putExtra to accept it.
                itemView.setOnClickListener {
                    startActivity(Intent(getContext(), OrderDetailActivity::class.java)
                            .putExtra("order", item))
                }
            }

        }
        (findViewById<ListView>(R.id.order_list)).adapter = adapter
    }

    override fun getRefreshData() {
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> {
                finish()
            }
            R.id.back_btn -> {
                finish()
            }
            R.id.go_shopping_btn -> {
                // Opens MainActivity with useIntegral set to true, then closes this screen.
                startActivity(Intent(getContext(), MainActivity::class.java)
                        .putExtra("useIntegral", true))
                finish()
            }
        }
    }

    private fun loadData() {
        // A progress dialog is shown for each request, and both callbacks dismiss it.
        showProgessDialog(true)
        // The third argument is passed as null, and the page size is fixed at 20 for both refresh
        // and load-more.
        Api.getOrderList(pageNumber, 20, null, "COMPLETE", object : Cback<OrderItemEntity> {
            override fun onSuccess(data: OrderItemEntity) {
                // The callback's work is handed to runOnUiThread so every view change happens on
                // the main thread.
                runOnUiThread {
                    dialogCancel()
                    // The empty view appears only when the first page is empty; an empty later
                    // page, for example page 2 with zero items, keeps the list visible.
                    if (pageNumber == 1 && data.data.isEmpty()) {
                        (findViewById<LinearLayout>(R.id.no_datas_layout)).visibility = View.VISIBLE
                        (findViewById<SuperSwipeRefreshLayout>(R.id.order_swipelayout)).visibility = View.GONE
                    } else {
                        (findViewById<LinearLayout>(R.id.no_datas_layout)).visibility = View.GONE
                        (findViewById<SuperSwipeRefreshLayout>(R.id.order_swipelayout)).visibility = View.VISIBLE
                    }
                    updateData(data.data)
                    stopRefreshAndLoad()
                }

            }

            // The error path dismisses the dialog and reports the code and description, leaving
            // the list and empty views as they were.
            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }

            }
        })
    }

}
