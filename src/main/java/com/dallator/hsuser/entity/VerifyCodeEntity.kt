/*
 * Status plus a boolean flag that stays false until set.
 */
package com.dallator.hsuser.entity

class VerifyCodeEntity : BaseEntity() {
    var data: Boolean = false

}
