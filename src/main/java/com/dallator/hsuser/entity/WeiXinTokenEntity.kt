/*
 * Status plus a required WeiXinToken stored under wxToken, not data.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.WeiXinToken

class WeiXinTokenEntity : BaseEntity() {

    lateinit var wxToken: WeiXinToken
}
