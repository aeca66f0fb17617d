package com.dallator.hsuser.entity.bean

/**
 * A red packet the user holds; status is RECEIVE, USE or LOCK, dateStatus NOTBEGIN, ALIVE or END.
 */
class RedPacketListItem {
    var id: String? = null
    var shopId: String? = null
    var shopName: String? = null
    /**
     * amount defaults to "0" rather than null, so display code needs no null check for it.
     */
    var amount: String = "0"
    var validDate: Long? = null
    var status: String? = null
    var dateStatus: String? = null
}
