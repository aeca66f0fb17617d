package com.dallator.hsuser.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import java.math.BigDecimal
import java.math.RoundingMode

object Utils {

    /**
     * Parses an amount; empty or malformed text counts as 0.
     */
    fun doublePrice(price: String?): Double {
        // " 12.5 " gives 12.5, and "abc" or null gives 0.0.
        return price?.trim()?.toDoubleOrNull() ?: 0.0
    }

    /**
     * Formats an amount with two decimals, rounding half up ("12.345" -> "12.35"); null gives "0.00".
     */
    fun decimalPrice(price: Double?): String {
        // Going through toString rounds the double's decimal form, not its binary value. 2.675
        // gives "2.68", whereas BigDecimal(2.675) would give "2.67".
        return BigDecimal((price ?: 0.0).toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    /**
     * Metres below 1 km ("850m"), else kilometres with one decimal ("1.3km").
     */
    fun decimalDistance(distance: Double?): String {
        val metres = distance ?: 0.0
        // toInt truncates, so 999.9 gives "999m". 1250 gives "1.3km", because 1.25 rounds half up.
        return if (metres < 1000) "${metres.toInt()}m"
        else BigDecimal(metres / 1000).setScale(1, RoundingMode.HALF_UP).toPlainString() + "km"
    }

    /**
     * Turns the opening week days ("1,2,3,4,5", 1 = Monday) into words: a run of days reads
     * "周一至周五", other days are listed ("周一、周三").
     */
    fun decimalDay(openDay: String?): String {
        // Non-numbers and values outside 1..7 are dropped. Duplicates are kept.
        val days = openDay?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it in 1..7 }?.sorted()
        if (days.isNullOrEmpty()) return ""
        val names = arrayOf("一", "二", "三", "四", "五", "六", "日")
        // Seven valid entries read as every day.
        if (days.size == 7) return "每天"
        // A run needs three or more consecutive days. "1,2,3" gives "周一至周三", while "1,2" and
        // "1,3,4" are listed.
        val isRun = days.size > 2 && days.last() - days.first() == days.size - 1
        return if (isRun) "周${names[days.first() - 1]}至周${names[days.last() - 1]}"
        else days.joinToString("、") { "周" + names[it - 1] }
    }

    /**
     * Finds the area of the given city and keeps its id as the default city.
     */
    fun areaSearch(cityName: String) {
        Api.getAreaList(null, object : Cback<AreaEntity> {
            override fun onSuccess(data: AreaEntity) {
                // Needs an exact name match. With no match or on an error, the defaults stay as
                // they were.
                data.data?.firstOrNull { it.name == cityName }?.let {
                    // A null id keeps the previous default id, but the name is still replaced.
                    MyApplication.defaultCityId = it.id ?: MyApplication.defaultCityId
                    MyApplication.defaultCityName = cityName
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {}
        })
    }

    fun callPhone(phone: String?, context: Context) {
        // ACTION_CALL dials directly and needs the CALL_PHONE permission, or startActivity throws
        // SecurityException.
        context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }
}
