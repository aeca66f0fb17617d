/*
 * Queries the current user over GET. On a succeed status it saves the raw data to SPUtils under
 * userInfo, then parses the whole reply into LoginEntity for Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.st.milaysport.utils.SPUtils

internal class GetUserInfoTask(
	private val cback: Cback<LoginEntity>
) : Runnable {
	override fun run() {
		val result = OkHttpKit.connGet(
			"https://api.shopapp.example/front/consumerUser/queryUser",
			null
		)
		// The value is stored only when status.succeed equals "1". This happens before the Gson
		// parse, so the stored user info is written even if parsing later fails.
		if(result.getJSONObject("status") != null && result.getJSONObject("status").getString("succeed") == "1"){
			SPUtils.put(MyApplication.appContext, "userInfo", result.getString("data"))
		}
		val entity = Gson().fromJson(result.toString(), LoginEntity::class.java)
		Api.handleResult(entity, cback)
	}
}
