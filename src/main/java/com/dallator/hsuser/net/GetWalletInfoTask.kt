/*
 * Queries the consumer's integral wallet summary over GET with fixed type and owner values. The
 * reply is parsed into IntegralInfoEntity and passed to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class GetWalletInfoTask(
	private val cback: Cback<IntegralInfoEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		// Both values are constants, so every run of this task requests the same wallet kind, and
		// the task takes no arguments apart from the callback.
		params.put("type", "INTEGRAL")
		params.put("ownerType", "CONSUMER")
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/wallet/queryInfo",
			CommonUtils.jsonToMap(params)
		)
		val entity = Gson().fromJson(result.toString(), IntegralInfoEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
