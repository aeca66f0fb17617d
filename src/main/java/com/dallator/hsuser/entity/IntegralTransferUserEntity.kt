/*
 * Status plus a required target-user record with a nullable id and name.
 */
package com.dallator.hsuser.entity

class IntegralTransferUserEntity : BaseEntity() {
    lateinit var data: IntegralTransferUser

    class IntegralTransferUser {

        var toUserId: String? = null
        var toName: String? = null

    }
}
