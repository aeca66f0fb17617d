/*
 * Searches shops by name near a given position, POSTing the fields as JSON and parsing the reply
 * into ShopListEntity for Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

// 首页搜索商家
internal class GetSearchShopListTask(
	private val lat: String?,
	private val lon: String?,
	private val name: String?,
	private val cback: Cback<ShopListEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		params.put("lat", lat)
		params.put("lon", lon)
		params.put("name", name)
		// The JSONObject goes to connPost as it is, with no jsonToMap conversion. The same
		// endpoint also serves the recommended and filtered lists, each with its own fields.
		val result = OkHttpKit.connPost(
			"https://api.shopapp.example/front/shop/list",
			params
		)
		val entity = Gson().fromJson(result.toString(), ShopListEntity::class.java)
		Api.handleResult(entity, cback)
	}



}
