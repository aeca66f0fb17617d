/*
 * Creates an order for a shop with an amount and an optional red packet item. It sends these as
 * GET parameters and passes the parsed CreateOrderEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.CreateOrderEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 生成订单
 * <p>
 * /front/ordersU/generate
 */
internal class GenerateOrderTask(
    private val amount: String,
    private val shopId: String,
    private val redPacketItemId: String?,
    private val cback: Cback<CreateOrderEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // amount is a String and is put exactly as given; no numeric parsing or check happens
        // here.
        params.put("amount", amount)
        params.put("shopId", shopId)
        // A null redPacketItemId removes the key, so an order without a red packet sends only
        // amount and shopId.
        params.put("redPacketItemId", redPacketItemId)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/ordersU/generate",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), CreateOrderEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
