/*
 * POSTs position and a recommendation flag to the shop list endpoint and parses the reply into
 * ShopListEntity for Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

    // 首页推荐商家列表
    internal class GetShopListByRecommendTask(
            private val lat: String?,
            private val lon: String?,
            private val recommendEnabled: Boolean?,
            private val cback: Cback<ShopListEntity>
    ) : Runnable {
        override fun run() {
            val params = JSONObject()
            params.put("lat", lat)
            params.put("lon", lon)
            // recommendEnabled is a nullable Boolean: true or false goes out as a JSON boolean,
            // while null removes the key so the request carries no recommendation filter.
            params.put("recommendEnabled", recommendEnabled)
            val result = OkHttpKit.connPost(
                    "https://api.shopapp.example/front/shop/list",
                    params
            )
            val entity = Gson().fromJson(result.toString(), ShopListEntity::class.java)
            Api.handleResult(entity, cback)
        }
    }
