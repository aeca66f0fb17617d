/*
 * Posts userName and userPortrait as form fields when run, then parses the reply as BaseEntity and
 * passes it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class SetUserInfoTask(
    private val userName: String?,
    private val userPortrait: String?,
    private val cback: Cback<BaseEntity>
) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // Android's JSONObject.put removes the key when the value is null, so a null userName or
        // userPortrait is left out of the form rather than sent empty.
        jSONObject.put("userName", userName)
        jSONObject.put("userPortrait", userPortrait)
        // Both fields go as form fields built by jsonToMap from the JSONObject keys.
        val result =
            OkHttpKit.connPostFormBody(
                "https://userapi.shopapp.example/front/consumerUser/updateResultEntity",
                CommonUtils.jsonToMap(jSONObject)
            )
        val gson = Gson()
        val baseEntity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(baseEntity, cback)
    }
}
