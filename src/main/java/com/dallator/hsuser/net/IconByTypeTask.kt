/*
 * Fetches the icons for one iconType and passes the parsed IconEntity to Api.handleResult.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.IconEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject

/**
 * 按类型获取图标
 * <p>
 * /front/app/getIconsByType
 */
internal class IconByTypeTask(
    private val iconType: String,
    private val cback: Cback<IconEntity>
) : Runnable {
    override fun run() {
        // The try covers building params, the GET, parsing and handling. Any exception in these
        // steps becomes a direct cback.onErr with code -1001 instead of leaving run().
        try {
            val params = JSONObject()
            params.put("iconType", iconType)
            val result = OkHttpKit.connGet(
                "https://userapi.shop.example/front/app/getIconsByType",
                CommonUtils.jsonToMap(params)
            )
            val entity =
                Gson().fromJson(result.toString(), IconEntity::class.java)
            Api.handleResult(entity, cback)
        } catch (e: Exception) {
            cback.onErr("-1001", "数据错误")
        }
    }
}
