/*
 * Status plus a nullable IntegralListItem list, null until assigned.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.IntegralListItem

import java.util.ArrayList

class IntegralListEntity : BaseEntity() {
    var data: ArrayList<IntegralListItem>? = null
}
