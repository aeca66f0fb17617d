/*
 * Holds a random value, a token and a mobile code as nullable strings.
 */
package com.dallator.hsuser.entity.bean

class AppToken {
    var random: String? = null
    var token: String? = null
    var mobileCode: String? = null
}
