/*
 * Status plus one required OssArgs; reading data before assignment throws.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.OssArgs

class OssArgsOutEntity : BaseEntity() {
    lateinit var data: OssArgs
}
