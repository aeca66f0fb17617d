/*
 * Holds one shop's reply. data is lateinit, so reading it throws if parsing never set it. Nullable
 * fields stay null when absent, while the flags default to false and instance to 0.0.
 */
package com.dallator.hsuser.entity

/**
 * One shop; open times are epoch milliseconds, openDay the week days it opens ("1,2,3").
 */
class ShopDetailEntity : BaseEntity() {
    lateinit var data: DataBean

    class DataBean {
        var id: String? = null
        var name: String? = null
        var address: String? = null
        var intro: String? = null
        var phone: String? = null
        var perCapita: String? = null
        var openDay: String? = null
        var openTimeStart: Long? = null
        var openTimeEnd: Long? = null
        var instance: Double = 0.0
        var shopImgs: List<String>? = null
        var isBoutiqueEnabled: Boolean = false
        var isRedPacketEnabled: Boolean = false
        var isOpen: Boolean = false
        var isCollection: Boolean = false
    }
}
