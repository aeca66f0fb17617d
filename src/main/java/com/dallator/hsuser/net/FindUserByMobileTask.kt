/*
 * Asks whether a consumer account exists for a phone number. The number goes out as the
 * phoneNumber parameter of a GET, and the reply, parsed as UserExistEntity, goes to
 * Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.UserExistEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 通过手机号查询是否存在该账号
 * <p>
 * /front/consumerUser/isConsumerBe
 */
internal class FindUserByMobileTask(
    private val mobile: String,
    private val cback: Cback<UserExistEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // mobile is non-null by type, so phoneNumber is always present; an empty string is still
        // sent.
        params.put("phoneNumber", mobile)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/consumerUser/isConsumerBe",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), UserExistEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
