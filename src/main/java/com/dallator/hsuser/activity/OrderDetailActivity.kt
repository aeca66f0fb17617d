/*
 * Shows one order's details, taken either from an OrderItem passed in the intent as "order" or
 * fetched from the server by the string extra "id". Both routes store the result in the shared
 * order field and then call initData, which fills every view from that field. On the fetch route
 * this happens after Api.getOrderById answers, with the work moved onto the UI thread. The click
 * handler reads the same field, so the shop buttons do nothing until an order has been loaded.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.OrderDetailEntity
import com.dallator.hsuser.entity.bean.OrderItem
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.RoundedImageView

import java.text.DecimalFormat
import java.text.SimpleDateFormat

/**
 * 订单详情
 */
class OrderDetailActivity : BaseActivity() {

    /**
     * Order being shown. It is null until the intent extra is read or the fetch succeeds, and a
     * later fetch result replaces it.
     */
    var order: OrderItem? = null
    /**
     * Pattern for the payment time, applied with the device's default locale and time zone.
     */
    val sf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Formats money with exactly two decimals, so 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    val bf = DecimalFormat("0.00")

    override fun initViews() {
        setContentView(R.layout.activity_order_detail)

        val titleTv = findViewById<TextView>(R.id.title_tv)
        titleTv.text = "订单详情"

        // If both extras are present, the order is drawn from the parcel first and then drawn
        // again when the fetch returns.
        if (intent.hasExtra("order")) {
            order = intent.getParcelableExtra<OrderItem>("order")
            if (order != null)
                initData()
        }

        if (intent.hasExtra("id")) {
            val orderId = intent.getStringExtra("id")
            getOrderDetailById(orderId)
        }

    }

    fun initData() {
        if (order != null) {
            //商户logo
            Glide.with(getContext())
                .load(order!!.shopLogo)
                .placeholder(R.mipmap.other_iocn_defaulttu)
                .error(R.mipmap.other_iocn_defaulttu)
                .transform(CenterCrop(getContext()), GlideRoundTransform(getContext(), 3))
                .into(findViewById<RoundedImageView>(R.id.order_shop_logo))
            //商户名称
            val shop_name = findViewById<TextView>(R.id.order_shop_name)
            shop_name.text = order!!.shopName
            //订单金额
            val amount = findViewById<TextView>(R.id.order_amount)
            // Only the total and the integral cash-off line get the ￥ sign; the discount and paid
            // amounts are shown as bare numbers.
            amount.text = "￥${bf.format(order!!.totalPrice.toDouble())}"
            //使用红包金额
            val red_packet_amount = findViewById<TextView>(R.id.order_red_packet_amount)
            red_packet_amount.text = bf.format(order!!.discountPrice.toDouble())
            //获取积分
            val get_integral = findViewById<TextView>(R.id.order_get_integral)
            get_integral.text = "+${order!!.integralProduce}"
            //实付金额
            val order_real_amount = findViewById<TextView>(R.id.order_real_pay)
            order_real_amount.text = "${bf.format(order!!.payPrice.toDouble())}"
            //订单编号
            val order_num = findViewById<TextView>(R.id.order_num)
            order_num.text = order!!.id
            //支付方式
            var payType = ""
            // Maps the server's pay type code to a label. Any other code, or null, leaves the
            // label empty.
            when (order!!.payType) {
                "ALIPAY" -> {
                    payType = "支付宝支付"
                }
                "UPOP" -> {
                    payType = "银联支付"
                }
                "WECHAT" -> {
                    payType = "微信支付"
                }
                "INTEGRAL" -> {
                    payType = "积分支付"
                }
                "OTHER" -> {
                    payType = "其他"
                }
            }

            val pay_type = findViewById<TextView>(R.id.order_paytype)
            pay_type.text = payType
            //支付时间
            val pay_time = findViewById<TextView>(R.id.order_paytime)
            // Although the label says pay time, the value shown is the order's creation date.
            pay_time.text = sf.format(order!!.createDate)
            //积分抵现金额
            val integral_amt = findViewById<TextView>(R.id.order_integral_amount)
            integral_amt.text = "-￥${bf.format(order!!.integralPrice.toDouble())}"
            //使用积分字符
            val use_integral_amt = findViewById<TextView>(R.id.order_integral_use_amount)
            use_integral_amt.text = "使用${order!!.integralUseAmount}积分"

        }
    }

    override fun clickButton(v: View) {

        when (v.id) {
            R.id.back_btn, R.id.rLeft -> {
                finish()
            }
            // 重新购买 或者 进入商户
            R.id.buy_order_again, R.id.go_to_merchant_shop -> {
                // While the fetch is still pending, or after it has failed, order is null and the
                // tap is ignored.
                if (order != null) {
                    val intent = Intent(getContext(), ShopDetailActivity::class.java)
                    startActivity(intent.putExtra("shopId", order!!.shopId))
                }
            }
        }
    }


    private fun getOrderDetailById(id: String) {
        // The dialog is dismissed on both the success path and the error path.
        showProgessDialog(true)
        Api.getOrderById(id, object : Cback<OrderDetailEntity> {
            override fun onSuccess(data: OrderDetailEntity) {
                // View updates are posted with runOnUiThread because the callback is not assumed
                // to run on the main thread.
                runOnUiThread {
                    dialogCancel()
                    // A response without data keeps any order already on screen and only shows a
                    // message.
                    if (data != null && data.data != null) {
                        order = data.data
                        initData()
                    } else {
                        showMessage("获取订单信息失败")
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                }
                showErrMsg(errCode, errorDesc)
            }
        })
    }

}
