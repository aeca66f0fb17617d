package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IntegralConfigEntity
import com.dallator.hsuser.interfaces.Cback

/**
 * Runs on whatever thread executes it; the GET sends no query parameters, and the parsed
 * IntegralConfigEntity goes to Api.handleResult with cback.
 */
internal class IntegralConfigTask(private val cback: Cback<IntegralConfigEntity>) : Runnable {
    override fun run() {
        val result = OkHttpKit.connGet("https://userapi.shopapp.example/front/sysConfigKey/integralConfig", null)
        val gson = Gson()
        // The result is turned into text with toString before Gson parses it, so its string
        // form must be the response JSON.
        val entity = gson.fromJson(result.toString(), IntegralConfigEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
