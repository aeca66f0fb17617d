/*
 * Requests an order signature by GET with orderId, payType and fixed payPort and payChannel
 * values, then parses the reply into the entity type that payType selects and delivers it through
 * the matching callback.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.AlipayEntity
import com.dallator.hsuser.entity.WxPayEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class PaySucceedTask(private val orderId: String?, private val payType: String?, private val wxCback: Cback<WxPayEntity>?, private val alipayCback: Cback<AlipayEntity>?) :
    Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        jSONObject.put("orderId", orderId)
        jSONObject.put("payType", payType)
        jSONObject.put("payPort", "APP")
        jSONObject.put("payChannel", "ZY")
        val result = OkHttpKit.connGet("https://userapi.shopapp.example/front/ordersU/sign", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        // Only the exact string "WECHAT" selects WxPayEntity; any other payType, null included, is
        // parsed as AlipayEntity.
        if ("WECHAT" == payType) {
            val entity = gson.fromJson(result.toString(), WxPayEntity::class.java)
            // If the callback for the chosen branch is null, the reply is parsed but never
            // delivered.
            if (wxCback != null) {
                Api.handleResult(entity, wxCback)
            }
        } else {
            val entity = gson.fromJson(result.toString(), AlipayEntity::class.java)
            if (alipayCback != null) {
                Api.handleResult(entity, alipayCback)
            }
        }
    }
}
