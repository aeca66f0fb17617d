package com.dallator.hsuser.entity

import java.io.Serializable

/**
 * The signed-in user's red packets usable at one shop; page.total counts them.
 */
class AvailableRedPacketEntity : BaseEntity() {
    /**
     * lateinit: reading data or page throws if the reply lacked them.
     */
    lateinit var data: ArrayList<DataBean>
    lateinit var page: Page

    class Page {
        var total: Int = 0
    }

    class DataBean(var id: String? = null, var amount: Double = 0.0) : Serializable {
        var shopName: String? = null
        var validDate: Long? = null
        var select: Boolean = false
    }
}
