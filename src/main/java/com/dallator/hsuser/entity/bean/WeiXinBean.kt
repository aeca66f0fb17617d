/*
 * Holds a random value and a user token as nullable strings.
 */
package com.dallator.hsuser.entity.bean

class WeiXinBean {
    var random: String? = null
    var userToken: String? = null
}
