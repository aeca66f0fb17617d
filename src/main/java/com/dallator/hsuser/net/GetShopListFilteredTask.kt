/*
 * Builds the filtered shop list request from page number, area, industry and three nullable flags,
 * adds the stored position and POSTs it to the shared shop list endpoint. The reply becomes a
 * ShopListEntity for Api.handleResult. Any null argument drops its key, so only the filters
 * actually set are sent.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

    //筛选
    internal class GetShopListFilteredTask(
            private val pageNo: Int,
            private val areaId: String?,
            private val boutiqueEnabled: Boolean?,
            private val industryId: String?,
            private val recommendEnabled: Boolean?,
            private val redPacketEnabled: Boolean?,
            private val cback: Cback<ShopListEntity>
    ) : Runnable {
        override fun run() {
            val params = JSONObject()
            // pageNo is sent under the key current, and no size is sent with it.
            params.put("current", pageNo)
            params.put("areaId", areaId)
            params.put("boutiqueEnabled", boutiqueEnabled)
            params.put("industryId", industryId)
            params.put("recommendEnabled", recommendEnabled)
            params.put("redPacketEnabled", redPacketEnabled)
            // The position is read from MyApplication.lat and MyApplication.lnt when run()
            // executes, not when the task is built, so it reflects whatever values are stored at
            // that moment.
            params.put("lat", MyApplication.lat)
            params.put("lon", MyApplication.lnt)
            val result = OkHttpKit.connPost(
                    "https://api.shopapp.example/front/shop/list",
                    params
            )
            val entity = Gson().fromJson(result.toString(), ShopListEntity::class.java)
            Api.handleResult(entity, cback)
        }
    }
