/*
 * Loads the home page shop list for a position and range by POSTing JSON to the list/index
 * endpoint, which is a different endpoint from the other shop list tasks.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

    // 首页商家列表
    internal class GetShopListTask(
            private val lat: String?,
            private val lon: String?,
            private val range: String?,
            private val cback: Cback<ShopListEntity>
    ) : Runnable {
        /**
         * Any exception here reaches cback as a data error.
         */
        override fun run() {
            // The try also covers Api.handleResult and the callback it reaches, so an exception
            // thrown in the success path also ends up in onErr.
            try{
                val params = JSONObject()
                params.put("lat", lat)
                params.put("lon", lon)
                params.put("range", range)
                val result = OkHttpKit.connPost(
                        "https://api.shopapp.example/front/shop/list/index",
                        params
                )
                val entity = Gson().fromJson(result.toString(), ShopListEntity::class.java)
                Api.handleResult(entity, cback)

            }catch (ex:Exception){
                // The code and message are fixed, so callers cannot tell a network failure from a
                // parse failure by this error alone.
                cback.onErr("-1001", "数据错误")
            }

        }
    }
