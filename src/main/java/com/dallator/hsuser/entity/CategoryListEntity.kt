/*
 * Status plus a nullable CategoryList list that outside code can read but never assign.
 */
package com.dallator.hsuser.entity

import java.util.ArrayList

class CategoryListEntity : BaseEntity() {
    var data: ArrayList<CategoryList>? = null
        private set

}
