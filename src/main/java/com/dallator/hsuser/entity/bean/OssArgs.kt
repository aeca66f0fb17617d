/*
 * Carries six nullable strings: an endpoint, a bucket, a host and three key or token values, each
 * null until assigned.
 */
package com.dallator.hsuser.entity.bean

class OssArgs {
    var endpoint: String? = null
    var bucket: String? = null
    var accessKeyId: String? = null
    var securityToken: String? = null
    var accessKeySecret: String? = null
    var host: String? = null
}
