/*
 * As a Runnable, it does one blocking GET to WeChat's user-info endpoint for accessToken and
 * openid, then hands cback either a WXuserInfo parsed by Gson or an error.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.bean.WXuserInfo
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 获取微信用户信息
 */
internal class WeixinInforTask(
    private val accessToken: String,
    private val openid: String,
    private val cback: Cback<WXuserInfo>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        params.put("access_token", accessToken)
        params.put("openid", openid)
        val result = OkHttpKit.connGet("https://api.weixin.qq.com/sns/userinfo", CommonUtils.jsonToMap(params))
        // Only a reply carrying openid counts as success. Anything else, OkHttpKit's failure
        // envelope included, goes to onErr.
        if (result.has("openid")) {
            cback.onSuccess(Gson().fromJson(result.toString(), WXuserInfo::class.java))
        } else {
            cback.onErr(result.optString("errcode", "-1"), result.optString("errmsg", "获取微信用户信息失败"))
        }
    }
}
