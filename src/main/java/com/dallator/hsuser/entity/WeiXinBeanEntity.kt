/*
 * Status plus a WeiXinBean that may be null rather than lateinit.
 */
package com.dallator.hsuser.entity

import com.dallator.hsuser.entity.bean.WeiXinBean

class WeiXinBeanEntity : BaseEntity() {

    var data: WeiXinBean? = null
}
