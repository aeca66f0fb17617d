/*
 * Holds a modulus and an exponent as strings, both null until set.
 */
package com.dallator.hsuser.entity.bean

class RSA {
    var modulus: String? = null
    var exponent: String? = null
}
