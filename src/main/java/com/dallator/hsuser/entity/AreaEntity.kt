/*
 * One reply type serves both list levels, with the children of an entry sharing the same DataBean.
 */
package com.dallator.hsuser.entity

class AreaEntity : BaseEntity() {
    var data: List<DataBean>? = null

    class DataBean {
        var id: String? = null
        var name: String? = null
        var parent: String? = null
        var lat: Double? = null
        var lon: Double? = null
    }
}
