/*
 * Fetches one shop's red packet details by shopId over GET. The reply is parsed into
 * ShopRedDetailEntity and passed to Api.handleResult, with no local error handling.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopRedDetailEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

// 商家红包详情
internal class GetRedDetailTask(
	private val shopId: String?,
	private val cback: Cback<ShopRedDetailEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		// With a null shopId the key is removed, so the request then carries no shopId at all.
		params.put("shopId", shopId)
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/redPacketU/by/shopid",
			CommonUtils.jsonToMap(params)
		)
		val entity = Gson().fromJson(result.toString(), ShopRedDetailEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
