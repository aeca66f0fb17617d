/*
 * Wraps an OssArgs payload with a message, a success flag and a type, all nullable.
 */
package com.dallator.hsuser.entity.bean

class OssArgsOut {
    var message: String? = null
    var success: Boolean? = null
    var type: String? = null
    var data: OssArgs? = null
}
