package com.dallator.hsuser.entity

/**
 * Search words offered before the user types.
 */
class HotListKeyEntity : BaseEntity() {
    /**
     * Null when the server sends none; the search grid then stays empty.
     */
    var data: List<String>? = null
}
