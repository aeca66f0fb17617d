package com.dallator.hsuser.entity

/**
 * Home page entries of one type (BANNER, ICON, THEME); jump_type tells what a tap opens.
 */
class IconEntity : BaseEntity() {
    var data: List<DataBean>? = null

    class DataBean {
        var id: String? = null
        var title: String? = null
        var img_url: String = ""
        /**
         * Together with content, decides what a tap on the entry opens.
         */
        var jump_type: String? = null
        var content: String? = null
    }
}
