/*
 * Logs in or registers a consumer with a phone number and SMS code. It can also send a spread code
 * and WeChat openId/unionId. It posts these as a JSON body and passes the reply, parsed as
 * LoginTokenEntity, to Api.handleResult. If parsing or handling the reply throws, it builds an
 * error reply locally (errorCode -1001) and sends it down the same handleResult path.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.LoginTokenEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

/**
 * 登录或注册
 * <p>
 * /front/consumerUser/loginOrRegister
 */
internal class AccountLoginTask(
    private val userAccount: String,
    private val code: String,
    private val spreadCode: String?,
    private val openid: String?,
    private val unionId: String?,
    private val callBack: Cback<LoginTokenEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        params.put("phoneNumber", userAccount)
        params.put("smsCode", code)
        // org.json removes a key whose value is null, so a null spreadCode, openid or unionId is
        // left out of the body instead of being sent as null.
        params.put("spreadCode", spreadCode)
        params.put("openId", openid)
        params.put("unionId", unionId)
        val result = OkHttpKit.connPost(
            "https://userapi.shop.example/front/consumerUser/loginOrRegister",
            params
        )
        // connPost sits outside this try, so only a failure in parsing or handling leads to the
        // local error reply.
        try {
            val entity =
                Gson().fromJson(result.toString(), LoginTokenEntity::class.java)
            Api.handleResult(entity, callBack)
        } catch (e: Exception) {
            // 解析失败时返回本地构造的错误结果
            val err = JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"-1001\",\"errorDesc\":\"数据错误\"}}")
            val entity =
                Gson().fromJson(err.toString(), LoginTokenEntity::class.java)
            Api.handleResult(entity, callBack)
        }
    }
}
