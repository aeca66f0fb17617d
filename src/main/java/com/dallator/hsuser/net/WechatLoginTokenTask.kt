/*
 * Exchanges a WeChat authorization code, together with appid, secret and grant type, for an access
 * token with a GET to the WeChat OAuth endpoint. Unlike the other tasks it does not use
 * Api.handleResult. It calls cback itself and decides success from the raw JSONObject reply.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.bean.WeiXinToken
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 获取微信IDtoken
 */
internal class WechatLoginTokenTask(
    private val appid: String,
    private val secret: String,
    private val code: String,
    private val grantType: String,
    private val cback: Cback<WeiXinToken>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        params.put("appid", appid)
        params.put("secret", secret)
        params.put("code", code)
        // The key is the snake_case grant_type, not the name of the grantType field.
        params.put("grant_type", grantType)
        val result = OkHttpKit.connGet(
            "https://api.weixin.qq.com/sns/oauth2/access_token",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), WeiXinToken::class.java)
        // An error reply still parses into an empty token, so it is told apart by its errcode.
        if (entity != null && !result.has("errcode"))
            // Success needs a parsed entity and a reply with no errcode key; everything else goes
            // to the error branch.
            cback.onSuccess(entity)
        else {
            // getString returns numeric values as text, so an errcode of 123 reaches onErr as
            // "123", together with errmsg.
            val errcode = result.getString("errcode")
            val errmsg = result.getString("errmsg")
            cback.onErr(errCode = errcode, errorDesc = errmsg)
        }
    }
}
