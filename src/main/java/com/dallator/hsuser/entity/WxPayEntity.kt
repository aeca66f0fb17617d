package com.dallator.hsuser.entity

import com.google.gson.annotations.SerializedName

/**
 * Parameters of a WeChat Pay request, as the sign call returns them.
 */
class WxPayEntity : BaseEntity() {
    var data: DataBean? = null

    class DataBean {
        var appid: String? = null
        var partnerid: String? = null
        var prepayid: String? = null
        /**
         * package is a Kotlin keyword, so the JSON "package" field maps to packageValue.
         */
        @SerializedName("package")
        var packageValue: String? = null
        var noncestr: String? = null
        var timestamp: String? = null
        var sign: String? = null
    }
}
