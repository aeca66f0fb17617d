package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * amount is a Double, so the JSON value carries its decimal form, for example 5.0 rather than 5.
 */
internal class TransferIntegralTask(
    private val amount: Double,
    private val receivePhone: String,
    private val passwd: String,
    private val mark: String?,
    private val cback: Cback<BaseEntity>
) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        jSONObject.put("amount", amount)
        jSONObject.put("receivePhone", receivePhone)
        jSONObject.put("passwd", passwd)
        jSONObject.put("mark", mark)
        // All four fields, including passwd, go as form fields built by jsonToMap; the reply is
        // parsed as BaseEntity and passed to cback.
        val result =
            OkHttpKit.connPostFormBody("https://userapi.shopapp.example/front/wallet/transferIntegral", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
