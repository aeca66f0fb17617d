package com.dallator.hsuser.entity

/**
 * Red packet news shown in the scrolling line of the home page.
 */
class RedPacketEventEntity : BaseEntity() {
    /**
     * lateinit: reading data throws if the reply had none.
     */
    lateinit var data: List<DataBean>

    class DataBean {
        var msg: String? = null
    }
}
