/*
 * Pays an order in two stages: Api.paySucceed asks the backend to sign the order for the chosen
 * channel, then the matching SDK carries out the payment. A WeChat answer arrives later through
 * the static wxPayCallback, so a second WeChat payment replaces the first one's waiting callback.
 * Alipay's payV2 returns its result map directly instead.
 */
package com.dallator.hsuser.utils

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.entity.AlipayEntity
import com.dallator.hsuser.entity.WxPayEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * Pays an order with WeChat Pay ("weixin") or Alipay ("alipay"): the backend signs the order,
 * then the pay SDK takes it. cback hears onSuccess(orderId) only for a completed payment.
 */
class OrderPayUtil private constructor(private val activity: Activity) {

    fun pay(payWay: String, orderId: String?, price: String?, cback: Cback<String>) {
        when (payWay) {
            "weixin" -> Api.paySucceed(orderId, "WECHAT", wxPay = object : Cback<WxPayEntity> {
                override fun onSuccess(data: WxPayEntity) {
                    val sign = data.data
                    val req = PayReq()
                    req.appId = sign?.appid
                    req.partnerId = sign?.partnerid
                    req.prepayId = sign?.prepayid
                    req.packageValue = sign?.packageValue
                    req.nonceStr = sign?.noncestr
                    req.timeStamp = sign?.timestamp
                    req.sign = sign?.sign
                    // WXPayEntryActivity hands WeChat's answer to the waiting callback.
                    wxPayCallback = object : Cback<String> {
                        override fun onSuccess(data: String) = cback.onSuccess(orderId ?: "")
                        override fun onErr(errCode: String, errorDesc: String) = cback.onErr(errCode, errorDesc)
                    }
                    // Both a false return from sendReq and a null iwxapi count as WeChat not being
                    // installed. The waiting callback is cleared so that a later answer cannot
                    // reach this cback.
                    if (MyApplication.iwxapi?.sendReq(req) != true) {
                        wxPayCallback = null
                        cback.onErr("-2", "您还未安装微信客户端")
                    }
                }

                override fun onErr(errCode: String, errorDesc: String) = cback.onErr(errCode, errorDesc)
            })
            "alipay" -> Api.paySucceed(orderId, "ALIPAY", aliPay = object : Cback<AlipayEntity> {
                override fun onSuccess(data: AlipayEntity) {
                    // If the signed order is null, it is sent as an empty string.
                    val result = PayTask(activity).payV2(data.data ?: "", true)
                    val status = result["resultStatus"] ?: ""
                    // Only resultStatus "9000" counts as success. Any other status, with a missing
                    // one read as "", goes to onErr with Alipay's memo or a default text.
                    if (status == "9000") cback.onSuccess(orderId ?: "")
                    else cback.onErr(status, result["memo"] ?: "支付未完成")
                }

                override fun onErr(errCode: String, errorDesc: String) = cback.onErr(errCode, errorDesc)
            })
            else -> cback.onErr("-1", "请选择支付方式")
        }
    }

    companion object {
        /**
         * The WeChat payment waiting for its answer.
         */
        var wxPayCallback: Cback<String>? = null

        /**
         * Each call makes a new instance bound to the given activity. Nothing is cached.
         */
        fun getInstance(activity: Activity) = OrderPayUtil(activity)
    }
}
