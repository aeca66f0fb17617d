/*
 * Adds a shop to the user's collection by sending shopId on a GET and passing the reply, parsed as
 * BaseEntity, to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 收藏店铺
 * <p>
 * /front/shopconllection/add
 */
internal class ShopCollectionTask(
    private val shopId: String?,
    private val cback: Cback<BaseEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // shopId is nullable; when it is null, org.json leaves the key out and the request carries
        // no parameters.
        params.put("shopId", shopId)
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/shopconllection/add",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), BaseEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
