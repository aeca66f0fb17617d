/*
 * POSTs a page request for the user's collected shops and parses the reply into ShopListEntity. It
 * reuses the shop list entity type, and nothing is caught, so a failure leaves run() as an
 * exception.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import org.json.JSONObject

    // 商家收藏列表
    internal class GetShopCollectionTask(
            private val current: Int,
            private val size: Int,
            private val cback: Cback<ShopListEntity>
    ) : Runnable {
        override fun run() {
            val params = JSONObject()
            // Both paging values are plain Ints and are always sent as given, so zero or a
            // negative number reaches the server unchanged.
            params.put("current", current)
            params.put("size", size)
            val result = OkHttpKit.connPost(
                    "https://api.shopapp.example/front/shopconllection/list",
                    params
            )
            val entity = Gson().fromJson(result.toString(), ShopListEntity::class.java)
            Api.handleResult(entity, cback)
        }
    }
