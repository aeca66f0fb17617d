/*
 * Loads the detail of a shop for an id and an optional lat/lon position via GET, then passes the
 * parsed ShopDetailEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopDetailEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 店铺详情
 */
internal class ShopDetailTask(
    private val id: String?,
    private val lat: String?,
    private val lon: String?,
    private val cback: Cback<ShopDetailEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // id, lat and lon are each nullable, and any null one is removed. For example, lat and lon
        // both null send only id.
        params.put("id", id)
        params.put("lat", lat)
        params.put("lon", lon)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/shop/detail",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), ShopDetailEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
