/*
 * Sends shopId as a GET parameter to the shopconllection/cancel endpoint when run, parses the
 * reply as BaseEntity and hands it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class ShopCancelTask(private val shopId: String?, private val cback: Cback<BaseEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // A null shopId removes the key, so jsonToMap gets an empty JSONObject.
        jSONObject.put("shopId", shopId)
        // jsonToMap converts the single "shopId" entry into the parameter map.
        val result =
            OkHttpKit.connGet("https://userapi.shopapp.example/front/shopconllection/cancel", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
