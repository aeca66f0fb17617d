/*
 * Points settings; data is lateinit and throws on read if the reply lacks it.
 */
package com.dallator.hsuser.entity

class IntegralConfigEntity : BaseEntity() {
    lateinit var data: DataBean

    class DataBean {
        var cashToIntegralRatio: String? = null //多少积分抵1元
        var integralUseMinAmount: String? = null //最低使用积分
    }
}
