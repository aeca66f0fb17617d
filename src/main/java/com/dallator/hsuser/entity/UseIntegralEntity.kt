package com.dallator.hsuser.entity

import com.google.gson.annotations.SerializedName

/**
 * Result of paying part of an order with points; statusX is COMPLETE when nothing is left to pay.
 */
class UseIntegralEntity : BaseEntity() {
    var data: DataBean? = null

    class DataBean {
        var payPrice: Double = 0.0
        var integralPrice: String? = null
        var integralProduce: String? = null
        /**
         * The JSON key is "status"; code reads it as statusX.
         */
        @SerializedName("status")
        var statusX: String? = null
    }
}
