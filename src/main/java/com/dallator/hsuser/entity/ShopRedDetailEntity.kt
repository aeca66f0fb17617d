package com.dallator.hsuser.entity

/**
 * The red packet event of a shop; usagePercent is the share already taken, from 0 to 1.
 */
class ShopRedDetailEntity : BaseEntity() {
    lateinit var data: DataBean

    class DataBean {
        var id: String? = null
        var name: String? = null
        var getDateStart: Long? = null
        var getDateEnd: Long? = null
        /**
         * Kept as a string, e.g. "0.25" means a quarter is taken; defaults to "0".
         */
        var usagePercent: String = "0"
    }
}
