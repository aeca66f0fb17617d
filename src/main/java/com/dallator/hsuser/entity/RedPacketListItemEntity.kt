/*
 * Status plus a required RedPacketListItem list, unset until assigned.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.RedPacketListItem

import java.util.ArrayList

class RedPacketListItemEntity : BaseEntity() {
    lateinit var data: ArrayList<RedPacketListItem>
}
