/*
 * Requests the industry list, optionally under a parent pId, and sends the parsed
 * CategoryListEntity through Api.handleResult to cback.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.CategoryListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 行业列表
 *
 * /front/industry/list
 *
 * pId 为空时不传该参数
 */
internal class CategoryListTask(
    private val pId: String?,
    private val cback: Cback<CategoryListEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        // Only null is skipped here, so an empty pId is still added to the parameters, unlike the
        // empty-parent check in AreaListTask.
        pId?.let { params.put("pId", it) }
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/industry/list",
            CommonUtils.jsonToMap(params)
        )
        val entity =
            Gson().fromJson(result.toString(), CategoryListEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
