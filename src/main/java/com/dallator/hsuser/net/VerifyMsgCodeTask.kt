/*
 * Submits an SMS code, phone number and smsTypeEnum to the validateSMS endpoint when run, then
 * routes the parsed result through Api.handleResult to cback.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * The constructor takes smsCode before phoneNumber, the reverse of ModifyUserPhoneNumberTask, so
 * positional callers must keep this order; smsTypeEnum is a plain String and is not checked here.
 */
internal class VerifyMsgCodeTask(
    private val smsCode: String,
    private val phoneNumber: String,
    private val smsTypeEnum: String,
    private val cback: Cback<BaseEntity>
) : Runnable {
  override fun run() {
    val jSONObject = JSONObject()
    jSONObject.put("smsCode", smsCode)
    jSONObject.put("phoneNumber", phoneNumber)
    jSONObject.put("smsTypeEnum", smsTypeEnum)
    // The three fields are posted as form fields built by jsonToMap; the reply is parsed as
    // BaseEntity.
    val result = OkHttpKit.connPostFormBody("https://userapi.shopapp.example/front/smsUser/validateSMS", CommonUtils.jsonToMap(jSONObject))
    val gson = Gson()
    val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
    Api.handleResult(entity, cback)
  }
}
