/*
 * Plain holder for one category's nullable id and name.
 */
package com.dallator.hsuser.entity

class CategoryList {
    var id: String? = null
    var name: String? = null
}
