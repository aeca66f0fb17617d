package com.dallator.hsuser.entity

/**
 * A new order; payPrice is what is left to pay after the red packet.
 */
class CreateOrderEntity : BaseEntity() {
    lateinit var data: DataBean

    class DataBean {
        var id: String? = null
        var totalPrice: String? = null
        /**
         * Defaults to "0" when the reply leaves it out.
         */
        var payPrice: String = "0"
        var integralProduce: String? = null
    }
}
