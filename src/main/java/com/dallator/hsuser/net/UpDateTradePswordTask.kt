package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * Sends the new trade password as a single form field and reports the parsed BaseEntity through
 * cback.
 */
internal class UpDateTradePswordTask(private val tradePassword: String, private val cback: Cback<BaseEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        jSONObject.put("tradePassword", tradePassword)
        // The field name "tradePassword" comes from the JSONObject key through jsonToMap, so
        // renaming it changes what the server receives.
        val result =
            OkHttpKit.connPostFormBody(
                "https://userapi.shopapp.example/front/consumerUser/updateTradePassword",
                CommonUtils.jsonToMap(jSONObject)
            )
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
