/*
 * Gets an STS token for object storage. It sets a JWT built from the phone number on OkHttpKit,
 * posts an empty form body and passes the parsed OssArgsOutEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.OssArgsOutEntity
import com.dallator.hsuser.interfaces.Cback

/**
 * 获取sts token
 * <p>
 * /front/common/oss/sts
 */
internal class OssTokenTask(
    private val phone: String,
    private val cback: Cback<OssArgsOutEntity>
) : Runnable {

    override fun run() {
        // For phone "123" the JWT becomes "android_123"; it is set before the post is made.
        OkHttpKit.setJwt("android_" + phone)
        val result = OkHttpKit.connPostFormBody("https://userapi.shop.example/front/common/oss/sts", null)
        val entity =
            Gson().fromJson(result.toString(), OssArgsOutEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
