/*
 * Posts the address and coordinates as a JSON body through connPost, not as form or query fields,
 * and passes the BaseEntity reply with cback to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

/**
 * Reports the terminal's last address and coordinates; the parsed result reaches cback.
 */
internal class TermiReportTask(private val addr: String?, private val latitude: Double?, private val longitude: Double?, private val cback: Cback<BaseEntity>) : Runnable {
    override fun run() {
        val jSONObject = JSONObject()
        // A null or empty addr becomes an empty lastCoord, so that key is always present, while a
        // null latitude or longitude goes to put(String, Any?), which removes the key.
        if (addr == null || addr.isEmpty()) {
            jSONObject.put("lastCoord", "")
        } else {
            jSONObject.put("lastCoord", addr)
        }
        jSONObject.put("latitude", latitude)
        jSONObject.put("longitude", longitude)
        val result = OkHttpKit.connPost("https://userapi.shopapp.example/front/userTermial/termiReport", jSONObject)
        val gson = Gson()
        Api.handleResult(gson.fromJson<BaseEntity>(result.toString(), BaseEntity::class.java), cback)
    }
}
