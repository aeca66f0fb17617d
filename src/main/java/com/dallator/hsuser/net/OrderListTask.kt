/*
 * Fetches one page of trade orders, optionally filtered by status, and hands the parsed
 * OrderItemEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.OrderItemEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 交易订单列表
 * <p>
 * /front/ordersU/list
 */
internal class OrderListTask(
    private val current: Int,
    private val size: Int,
    private val status: String?,
    private val cback: Cback<OrderItemEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // current and size are put as Ints without any range check, so valid paging values are up
        // to the caller.
        params.put("current", current)
        params.put("size", size)
        // A null status is removed by org.json, so no status key is sent at all.
        params.put("status", status)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/ordersU/list",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), OrderItemEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
