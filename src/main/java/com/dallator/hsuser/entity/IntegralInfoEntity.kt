/*
 * Status plus a required IntegralInfo whose id, amount and frozen amount are nullable strings.
 */
package com.dallator.hsuser.entity

class IntegralInfoEntity : BaseEntity() {
    lateinit var data: IntegralInfo

    class IntegralInfo {

        // 主键
        var id: String? = null

        // 冻结的和善币数量
        var freezeAmount: String? = null

        // 和善币数量
        var amount: String? = null
    }
}
