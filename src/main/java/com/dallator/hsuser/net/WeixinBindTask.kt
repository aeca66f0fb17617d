/*
 * Sends openId, mobile, verifyCode, deviceType, mobileCode, the last location fields and
 * spreadCode as GET parameters to the api.weixin.qq.com userinfo URL when run, then parses the
 * reply as WeiXinBeanEntity and passes it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.WeiXinBeanEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class WeixinBindTask(
    private val openId: String,
    private val mobile: String,
    private val verifyCode: String,
    private val deviceType: String,
    private val mobileCode: String,
    private val lastCoord: String?,
    private val lastAddr: String?,
    private val spreadCode: String,
    private val cback: Cback<WeiXinBeanEntity>
) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // Each key here becomes a query parameter name through jsonToMap, so key spelling matters.
        jSONObject.put("openId", openId)
        jSONObject.put("mobile", mobile)
        jSONObject.put("verifyCode", verifyCode)
        jSONObject.put("deviceType", deviceType)
        jSONObject.put("mobileCode", mobileCode)
        // lastCoord and lastAddr are the only nullable values; JSONObject.put removes a key whose
        // value is null, so that parameter is left out while the others always reach jsonToMap.
        jSONObject.put("lastCoord", lastCoord)
        jSONObject.put("lastAddr", lastAddr)
        jSONObject.put("lastAddr", lastAddr)
        jSONObject.put("spreadCode", spreadCode)
        val result = OkHttpKit.connGet("https://api.weixin.qq.com/sns/userinfo", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), WeiXinBeanEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
