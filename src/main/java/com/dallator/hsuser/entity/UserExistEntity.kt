/*
 * Status plus a boolean that defaults to false.
 */
package com.dallator.hsuser.entity

//确认用户关系
class UserExistEntity : BaseEntity() {
    var data: Boolean = false

}
