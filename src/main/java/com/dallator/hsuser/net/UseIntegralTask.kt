/*
 * Posts ordersId, integral and passwd as form fields when run, parses the reply as
 * UseIntegralEntity and passes it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.UseIntegralEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class UseIntegralTask(private val ordersId: String?, private val integral: String?, private val passwd: String?, private val cback: Cback<UseIntegralEntity>) :
    Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // All three arguments are nullable, and JSONObject.put removes a key whose value is null,
        // so a null argument is absent from the form.
        jSONObject.put("ordersId", ordersId)
        jSONObject.put("integral", integral)
        jSONObject.put("passwd", passwd)
        // jsonToMap turns the three JSONObject entries into form fields for the POST.
        val result = OkHttpKit.connPostFormBody("https://userapi.shopapp.example/front/ordersU/useIntegral", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), UseIntegralEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
