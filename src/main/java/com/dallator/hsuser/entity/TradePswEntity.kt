/*
 * Status plus a boolean flag that stays false when never assigned.
 */
package com.dallator.hsuser.entity

class TradePswEntity : BaseEntity() {
    var data: Boolean = false

}
//data=true,已经设置了交易密码，data=false ,暂未设置
