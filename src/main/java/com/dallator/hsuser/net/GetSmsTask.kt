/*
 * Asks the server to send an SMS to a phone number for a given SMS type over GET. The reply is
 * parsed into BaseEntity for Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

internal class GetSmsTask(
		private val mobile: String?,
		private val smsTypeEnum: String?,
		private val cback: Cback<BaseEntity>
) : Runnable {
	override fun run() {
		val params = JSONObject()
		// The mobile field goes out under the key phoneNumber. If mobile is null the key is
		// removed and no number is sent.
		params.put("phoneNumber", mobile)
		params.put("smsTypeEnum", smsTypeEnum)
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/smsUser/sendSms",
			CommonUtils.jsonToMap(params)
		)
		val entity = Gson().fromJson(result.toString(), BaseEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
