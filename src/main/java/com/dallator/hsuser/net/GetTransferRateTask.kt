/*
 * Fetches the integral transfer rate configuration with a GET that has no parameters, parses it
 * into TansferRateEntity and passes it to Api.handleResult without catching errors.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.TansferRateEntity
import com.dallator.hsuser.interfaces.Cback

// 转换比例
internal class GetTransferRateTask(
	private val cback: Cback<TansferRateEntity>
) : Runnable {
	override fun run() {
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/sysConfigKey/transferIntegral/Config",
			null
		)
		val entity = Gson().fromJson(result.toString(), TansferRateEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
