/*
 * Pairs a nullable count with a nullable list of IntegralListItem entries.
 */
package com.dallator.hsuser.entity.bean

class IntegralList {
    var number: Int? = null

    var list: ArrayList<IntegralListItem>? = null
}
