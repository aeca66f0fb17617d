/*
 * Checkout screen that shows an order's name and price from the launching intent, lets the user
 * pick WeChat or Alipay, and pays either through OrderPayUtil or by applying points in
 * IntegralDialog. A successful channel payment, or a points deduction whose status is "COMPLETE",
 * opens PaymentSuccessActivity with the same four extras and finishes this screen. The points
 * dialog rewrites price and integralProduce, so a later channel payment charges and reports the
 * reduced amount. The wallet request only decides whether the deduction row is enabled or shows a
 * no-points message.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.IntegralDialog
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.entity.UseIntegralEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseDoubleListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.OrderPayUtil
import com.dallator.hsuser.utils.Utils

/**
 * @Describe 收银台
 */

class CashierActivity : BaseActivity() {
    private var name: String? = null
    var price: String? = null
    var orderId: String? = null
    var totalPrice: String? = null
    var integralProduce: String? = null
    /**
     * Stays empty until a channel row is tapped, which sets it to "weixin" or "alipay"; pay()
     * passes it as is.
     */
    private var payWay: String = ""
    /**
     * Created on the first pay tap and reused for later taps.
     */
    private var payUtil: OrderPayUtil? = null

    override fun initViews() {
        setContentView(R.layout.activity_cashier)
        // Asynchronous, and its callback touches only the deduction row, so starting it before the
        // extras are read changes nothing for the fields.
        getIntegralInfo()
        orderId = intent.getStringExtra("orderId")
        name = intent.getStringExtra("name")
        price = intent.getStringExtra("price")
        totalPrice = intent.getStringExtra("totalPrice")
        integralProduce = intent.getStringExtra("integralProduce")
        findViewById<TextView>(R.id.tv_cashier_name).text = name
        findViewById<TextView>(R.id.tv_cashier_price).text = "￥$price"

    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> finish()
            R.id.layout_wx_pay -> {
                payWay = "weixin"
                // Index 0 is the WeChat image in changePic's array, index 1 the Alipay one.
                changePic(0)
            }
            R.id.layout_ali_pay -> {
                payWay = "alipay"
                changePic(1)
            }
            R.id.tv_cash_pay -> {
                if (payUtil == null) {
                    payUtil = OrderPayUtil.getInstance(this)
                }
                pay()
            }
            R.id.tv_cashier_to -> {
                if (MyApplication.userInfo?.isSettingJYpwd=="1") {
                    // The `!!` throws if the intent carried no price or orderId.
                    val dialog = IntegralDialog.newInstance(price!!,orderId!!)
                    dialog.resp = object :ResponseDoubleListener<String>{
                        override fun response(data: UseIntegralEntity) {
                            if (data.data!=null){
                                // Price becomes the remaining amount to pay, so the pay button,
                                // pay() and the success screen all use the reduced figure.
                                price = Utils.decimalPrice(data.data!!.payPrice)
                                findViewById<TextView>(R.id.tv_cashier_to).text = "积分抵扣 -￥${data.data!!.integralPrice}"
                                findViewById<TextView>(R.id.tv_cash_pay).text = "确认支付￥$price"
                                integralProduce = data.data!!.integralProduce
                                // On "COMPLETE" the points covered the order, so no channel
                                // payment follows and the success screen opens directly.
                                if (data.data!!.statusX=="COMPLETE"){
                                    startActivity(
                                        Intent(
                                            getContext(),
                                            PaymentSuccessActivity::class.java
                                        ).putExtra("integralProduce", integralProduce)
                                            .putExtra("orderId", orderId).putExtra("totalPrice", totalPrice).putExtra("price", price))
                                    finish()
                                }
                            }
                        }
                    }
                    dialog.show(fragmentManager, "")
                } else {
                    // Without a transaction password, the user is offered a route to set one
                    // instead of the points dialog.
                    val dialog = TestingDialog()
                    dialog.setMessage("设置交易密码?")
                    dialog.setCancleButton(true)
                    dialog.setListener(object : TestingDialog.DialogListener {
                        override fun click() {
                            startActivity(
                                Intent(
                                    getContext(),
                                    VerifyCodeActivity::class.java
                                ).putExtra("type", "psw")
                            )
                        }
                    })
                    dialog.show(fragmentManager, "")
                }
            }
            R.id.tv_integral_rule -> {
                startActivity(Intent(getContext(), PublicH5Activity::class.java).putExtra("url", MyApplication.appStartConfig?.aboutIntegral).putExtra("title", "积分规则"))
            }

        }
    }

    /**
     * Shows the selected icon only at the given index. For example, position 1 gives the WeChat
     * image the unselected icon and the Alipay image the selected one.
     */
    private fun changePic(position: Int) {
        val views = arrayOf(findViewById<ImageView>(R.id.cb_pay_wxpay), findViewById<ImageView>(R.id.cb_pay_alipay))
        for (i in views.indices) {
            if (position == i) {
                Glide.with(getContext()).load(R.mipmap.mine_xuanzhong_icon).dontAnimate().into(views[i])
            } else {
                Glide.with(getContext()).load(R.mipmap.mine_xuan_icon).dontAnimate().into(views[i])
            }
        }
    }

    private fun pay(){
        // clickButton assigns payUtil before calling this, so the safe call proceeds.
        payUtil?.pay(
            payWay,orderId,price,object :Cback<String>{
                override fun onSuccess(data: String) {
                    // The callback's UI work is posted to the main thread so it runs correctly on
                    // whichever thread reports the result.
                    runOnUiThread {
                        Log.v("+++++++pay","pay")
                        startActivity(
                            Intent(
                                getContext(),
                                PaymentSuccessActivity::class.java
                            ).putExtra("integralProduce", integralProduce)
                                .putExtra("orderId", orderId).putExtra("totalPrice", totalPrice).putExtra("price", price))
                        finish()
                    }
                }

                override fun onErr(errCode: String, errorDesc: String) {
                    dialogCancel()
                    runOnUiThread {
                        showErrMsg(errCode, errorDesc)
                    }
                }
            }
        )
    }

    //获取个人账户余额
    private fun getIntegralInfo() {
        Api.getWalletInfo(object : Cback<IntegralInfoEntity> {
            override fun onSuccess(data: IntegralInfoEntity) {
                runOnUiThread {
                    // The balance is truncated to an integer, so any amount below 1 (for example
                    // 0.5 becomes 0) takes the else branch.
                    if (Utils.doublePrice(data.data.amount).toInt() > 0) {
                        findViewById<TextView>(R.id.tv_cashier_to).isEnabled = true
                    } else {
                        findViewById<TextView>(R.id.tv_cashier_to).text = "暂无积分抵扣"
                    }
                }
            }

            // Errors are ignored, and the deduction row keeps whatever state the layout gives it.
            override fun onErr(errCode: String, errorDesc: String) {

            }

        })
    }
}
