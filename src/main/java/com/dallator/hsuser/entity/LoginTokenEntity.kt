/*
 * Status plus a required LoginToken holding a nullable id and user token.
 */
package com.dallator.hsuser.entity

class LoginTokenEntity : BaseEntity() {

    lateinit var data: LoginToken

    class LoginToken {
        var id: String? = null

        var userToken: String? = null
    }
}
