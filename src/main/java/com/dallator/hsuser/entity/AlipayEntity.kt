package com.dallator.hsuser.entity

/**
 * Signed order string that the Alipay SDK takes.
 */
class AlipayEntity : BaseEntity() {
    /**
     * Null when the reply carries no order string.
     */
    var data: String? = null
}
