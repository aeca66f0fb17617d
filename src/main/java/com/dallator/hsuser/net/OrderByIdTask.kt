/*
 * Fetches the detail of one order by id with a GET and passes the parsed OrderDetailEntity to
 * Api.handleResult for cback.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.OrderDetailEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 订单详情
 * <p>
 * /front/ordersU/queryById
 */
internal class OrderByIdTask(
    private val id: String,
    private val cback: Cback<OrderDetailEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // id is non-null by type, so the id parameter is always present, even when empty.
        params.put("id", id)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/ordersU/queryById",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), OrderDetailEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
