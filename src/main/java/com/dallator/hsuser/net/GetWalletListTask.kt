/*
 * Pages through the consumer's integral wallet flow over GET. Fixed wallet and owner types are
 * combined with the caller's page, size and plusOrMinus, and the reply is parsed into
 * IntegralListEntity.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IntegralListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class GetWalletListTask(
	private val current: Int,
	private val size: Int,
	private val plusOrMinus: Int,
	private val cback: Cback<IntegralListEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		params.put("current", current)
		params.put("size", size)
		// The key here is walletType, while GetWalletInfoTask sends the same value under the key
		// type.
		params.put("walletType", "INTEGRAL")
		params.put("ownerType", "CONSUMER")
		params.put("plusOrMinus", plusOrMinus)
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/wallet/walletFlow",
			CommonUtils.jsonToMap(params)
		)
		val entity = Gson().fromJson(result.toString(), IntegralListEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
