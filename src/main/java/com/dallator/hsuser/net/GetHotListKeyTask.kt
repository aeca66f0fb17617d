/*
 * Sends a GET with no parameters for the hot list, parses it into HotListKeyEntity and passes it
 * to Api.handleResult. Nothing is caught, so a failure leaves run() as an exception.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.HotListKeyEntity
import com.dallator.hsuser.interfaces.Cback

internal class GetHotListKeyTask(private val cback: Cback<HotListKeyEntity>) : Runnable {
	override fun run() {
		val jsonObject = OkHttpKit.connGet(
			"https://api.shopapp.example/front/hot/list",
			null
		)
		val entity = Gson().fromJson(jsonObject.toString(), HotListKeyEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
