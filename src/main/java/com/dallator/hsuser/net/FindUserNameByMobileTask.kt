/*
 * Looks up the user who will receive an integral transfer, by phone number. It sends the number on
 * a GET and hands the parsed IntegralTransferUserEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IntegralTransferUserEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 查询用户名
 * <p>
 * /front/consumerUser/transfer/integral/checkToUser
 */
internal class FindUserNameByMobileTask(
    private val mobile: String,
    private val cback: Cback<IntegralTransferUserEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // The key is toMobilePhone, not the phoneNumber used by FindUserByMobileTask, even though
        // both tasks take a mobile string.
        params.put("toMobilePhone", mobile)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/consumerUser/transfer/integral/checkToUser",
            CommonUtils.jsonToMap(params)
        )
        val entity = Gson().fromJson(
            result.toString(),
            IntegralTransferUserEntity::class.java
        )
        Api.handleResult(entity, cback)
    }
}
