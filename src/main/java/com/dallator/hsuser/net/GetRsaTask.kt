/*
 * Fetches the public key with a GET that has no parameters, parses it into RSAEntity and passes it
 * to Api.handleResult. Exceptions are not caught here.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.interfaces.Cback

internal class GetRsaTask(
	private val cback: Cback<RSAEntity>
) : Runnable {
	override fun run() {
		val jsonObject = OkHttpKit.connGet("https://api.shopapp.example/front/common/public_key", null)
		val entity = Gson().fromJson(jsonObject.toString(), RSAEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
