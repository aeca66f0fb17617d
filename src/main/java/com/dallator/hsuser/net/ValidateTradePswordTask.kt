/*
 * Posts phoneNumber and tradePassword as form fields when run, parses the reply as
 * ValidateTradePswEntity rather than BaseEntity, and passes it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ValidateTradePswEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class ValidateTradePswordTask(private val phoneNumber: String, private val tradePassword: String, private val cback: Cback<ValidateTradePswEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // Both values are non-null, so both keys always reach jsonToMap and become form fields
        // named exactly as written here.
        jSONObject.put("phoneNumber", phoneNumber)
        jSONObject.put("tradePassword", tradePassword)
        val result =
            OkHttpKit.connPostFormBody(
                "https://userapi.shopapp.example/front/consumerUser/validateTradePassword",
                CommonUtils.jsonToMap(jSONObject)
            )
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), ValidateTradePswEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
