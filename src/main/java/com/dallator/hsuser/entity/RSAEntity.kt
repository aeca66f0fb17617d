/*
 * Status plus one required RSA; reading data before assignment throws.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.RSA

class RSAEntity : BaseEntity() {

    lateinit var data: RSA
}
