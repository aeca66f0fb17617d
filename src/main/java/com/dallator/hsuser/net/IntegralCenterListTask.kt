/*
 * Sends number as the query of a GET to the WeChat userinfo URL and passes the reply, parsed as
 * IntegralListEntity, to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IntegralListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 积分中心列表
 * <p>
 * api.weixin.qq.com/sns/userinfo
 */
internal class IntegralCenterListTask (
    private val number: Int,
    private val cback: Cback<IntegralListEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        params.put("number", number)
        // The same number value is put under both the number and the type keys.
        params.put("type", number)
        val result = OkHttpKit.connGet(
            "https://api.weixin.qq.com/sns/userinfo",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), IntegralListEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
