/*
 * Status plus a nullable boolean, so null means no result rather than false.
 */
package com.dallator.hsuser.entity

class ValidateTradePswEntity : BaseEntity() {
    //验证交易密码
    var data: Boolean? = null

}
