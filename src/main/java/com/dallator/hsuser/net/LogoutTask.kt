/*
 * Sends a parameterless GET to the consumerExit endpoint when run, parses the reply as BaseEntity
 * and passes it with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback

internal class LogoutTask(private val cback: Cback<BaseEntity>) : Runnable {
    override fun run() {
        val result = OkHttpKit.connGet("https://userapi.shopapp.example/front/consumerUser/consumerExit", null)
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
