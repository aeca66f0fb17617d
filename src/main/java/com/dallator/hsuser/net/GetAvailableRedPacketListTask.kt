/*
 * Loads a shop's red packets, filtered by status and date status, from the receiveRecord endpoint.
 * The reply is parsed with Gson into AvailableRedPacketEntity and handed with the callback to
 * Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

//商家可用红包列表
internal class GetAvailableRedPacketListTask(
	private val shopId: String?,
	private val status: String?,
	private val dateStatus: String?,
	private val cback: Cback<AvailableRedPacketEntity>
) : Runnable {
	override fun run() {
		try {
			val params = JSONObject()
			// A null argument removes its key from the JSONObject, so that filter is left out of
			// the query instead of being sent empty.
			params.put("shopId", shopId)
			params.put("status", status)
			params.put("dateStatus", dateStatus)
			val response = OkHttpKit.connGet(
				"https://api.shopapp.example/front/redPacketU/receiveRecord",
				CommonUtils.jsonToMap(params)
			)
			val entity = Gson().fromJson(response.toString(), AvailableRedPacketEntity::class.java)
			Api.handleResult(entity, cback)
		}catch (ex:Exception){
			// Anything thrown in the try ends up here as onErr with two empty strings, including
			// errors from Api.handleResult or the callback's own code.
			cback.onErr("","")
		}
	}
}
