package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.UserInfo

/**
 * Reply of the signed-in user's info; data is lateinit and throws on read if absent.
 */
class LoginEntity : BaseEntity() {
    /**
     * Callers store data as MyApplication.userInfo after a getUerInfo reply.
     */
    lateinit var data: UserInfo
}
