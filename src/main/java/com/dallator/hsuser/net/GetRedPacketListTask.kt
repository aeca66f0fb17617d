/*
 * Requests a page of received red packet records over GET, filtered by merchant, customer, status
 * and date status. It calls the same receiveRecord endpoint as GetAvailableRedPacketListTask but
 * parses into RedPacketListItemEntity. It has no catch, so errors escape run().
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.RedPacketListItemEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

//商家红包列表
internal class GetRedPacketListTask(
	private val current: Int,
	private val size: Int,
	private val merchantId: String?,
	private val customerId: String?,
	private val status: String?,
	private val dateStatus: String?,
	private val cback: Cback<RedPacketListItemEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		params.put("current", current)
		params.put("size", size)
		// For example, (1, 20, "m1", null, …) sends current=1, size=20 and merchantId=m1, while
		// customerId is dropped because putting null removes the key.
		params.put("merchantId", merchantId)
		params.put("customerId", customerId)
		params.put("status", status)
		params.put("dateStatus", dateStatus)
		val response = OkHttpKit.connGet(
			"https://api.shopapp.example/front/redPacketU/receiveRecord",
			CommonUtils.jsonToMap(params)
		)
		val entity = Gson().fromJson(response.toString(), RedPacketListItemEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
