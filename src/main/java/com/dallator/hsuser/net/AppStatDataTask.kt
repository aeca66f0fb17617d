/*
 * Fetches the app settings with a GET that has no parameters and hands the reply, parsed as
 * AppStartEntity, to Api.handleResult for cback.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback

/**
 * 获取应用设置
 * <p>
 * /front/app/getSetting
 */
internal class AppStatDataTask(
    private val cback: Cback<AppStartEntity>
) : Runnable {
    override fun run() {
        val result = OkHttpKit.connGet("https://userapi.shop.example/front/app/getSetting", null)
        val entity =
            Gson().fromJson(result.toString(), AppStartEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
