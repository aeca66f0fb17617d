package com.dallator.hsuser.entity

/**
 * A page of shops; instance is the distance in metres from the point the request gave.
 */
class ShopListEntity : BaseEntity() {
    /**
     * lateinit: reading data throws if the page came without it.
     */
    lateinit var data: ArrayList<DataBean>

    class DataBean {
        var id: String? = null
        var name: String? = null
        var logo: String? = null
        var address: String? = null
        var intro: String? = null
        var industryName: String? = null
        var perCapita: String? = null
        // E.g. 1500.0 is 1.5 km.
        var instance: Double = 0.0
        var isBoutiqueEnabled: Boolean = false
        var isRedPacketEnabled: Boolean = false
        var isOpen: Boolean = false
    }
}
