/*
 * Status plus a required TransferRate holding transfer limits and a fee ratio.
 */
package com.dallator.hsuser.entity

class TansferRateEntity : BaseEntity() {
    lateinit var data: TransferRate

    class TransferRate {
        /**
         * All four values are text, so parse them before comparing or calculating.
         */
        var integralTxMax_per: String? = null //转赠最大值
        var integralTxMin_per: String? = null //转赠最小值
        var integralTxFeeMin_per: String? = null //转赠按费率计算后最小值
        var integralTxFeeRatio_per: String? = null //转赠费率


    }
}
