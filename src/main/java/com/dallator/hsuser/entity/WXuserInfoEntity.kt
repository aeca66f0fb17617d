/*
 * Status plus a required WXuserInfo stored under wxUserInfo, not data.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.WXuserInfo

class WXuserInfoEntity : BaseEntity() {

    lateinit var wxUserInfo: WXuserInfo
}
