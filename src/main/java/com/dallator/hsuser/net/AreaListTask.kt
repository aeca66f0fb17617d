/*
 * Loads the area list, optionally the children of one parent. It sends a GET and passes the reply,
 * parsed as AreaEntity, to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 区域列表
 *
 * /front/area/list
 *
 * parent 为空时不传该参数
 */
internal class AreaListTask(
    private val parent: String?,
    private val cback: Cback<AreaEntity>
) : Runnable {
    override fun run() {
        val params = JSONObject()
        parent?.let {
            // A null parent and an empty one are both left out, so "" asks for the same list as
            // null.
            if (parent.isNotEmpty()) {
                params.put("parent", parent)
            }
        }
        val result = OkHttpKit.connGet(
            "https://userapi.shop.example/front/area/list",
            CommonUtils.jsonToMap(params)
        )
        val entity = Gson().fromJson(result.toString(), AreaEntity::class.java)
        Api.handleResult(entity, cback)
    }
}
