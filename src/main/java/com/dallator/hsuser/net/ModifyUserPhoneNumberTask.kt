package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * Posts the new phone number and the SMS code sent to it as a form body; the server reply is
 * parsed as BaseEntity and passed to cback.
 */
internal class ModifyUserPhoneNumberTask(private val phoneNumber: String, private val smsCode: String, private val cback: Cback<BaseEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        jSONObject.put("phoneNumber", phoneNumber)
        jSONObject.put("smsCode", smsCode)
        // CommonUtils.jsonToMap flattens the JSONObject into the form fields, so the keys
        // "phoneNumber" and "smsCode" are the field names sent.
        val result =
            OkHttpKit.connPostFormBody("https://userapi.shopapp.example/front/consumerUser/updatePhoneNumber", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
