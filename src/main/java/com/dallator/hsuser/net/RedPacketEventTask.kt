package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.RedPacketEventEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * lat and lon are sent as strings, unchanged, as GET parameters; the parsed RedPacketEventEntity
 * goes to cback.
 */
internal class RedPacketEventTask(private val lat: String?, private val lon: String?, private val cback: Cback<RedPacketEventEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        jSONObject.put("lat", lat)
        jSONObject.put("lon", lon)
        // jsonToMap turns the JSONObject into the parameter map, so the keys "lat" and "lon" are
        // the query names.
        val result =
            OkHttpKit.connGet("https://userapi.shopapp.example/front/redPacketU/listRedPacketEvent", CommonUtils.jsonToMap(jSONObject))
        val gson = Gson()
        val entity = gson.fromJson(result.toString(), RedPacketEventEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
