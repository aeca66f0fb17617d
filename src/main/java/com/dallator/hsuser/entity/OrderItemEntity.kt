/*
 * Status plus a required OrderItem list and optional paging info.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.OrderItem

class OrderItemEntity : BaseEntity() {
    lateinit var data: List<OrderItem>
    /**
     * Null when no paging block is set, and each counter inside may also be null.
     */
    var page: Page? = null

    class Page {
        var current: Int? = null
        var size: Int? = null
        var total: Int? = null
        var pages: Int? = null
    }
}
