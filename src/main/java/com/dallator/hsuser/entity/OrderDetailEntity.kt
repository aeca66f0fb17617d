/*
 * Status plus one required OrderItem; reading data before assignment throws.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.OrderItem

class OrderDetailEntity : BaseEntity() {

    lateinit var data: OrderItem
}
