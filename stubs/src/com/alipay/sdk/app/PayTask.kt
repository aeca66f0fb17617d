// Stand-in for the Alipay SDK, a billing service (not served by any registry). Nothing is paid here:
// every payment answers resultStatus 6001 (not paid) unless a test's own call to setNextResult
// says otherwise for the next payment.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * Blocking, as the real call is: run it off the main thread.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        // orderInfo is ignored and no payment screen opens, unlike the Alipay SDK.
        val status = nextResult ?: UNPAID
        nextResult = null
        return mapOf("resultStatus" to status, "result" to "", "memo" to if (status == PAID) "" else "支付未完成")
    }

    companion object {
        const val PAID = "9000"
        const val UNPAID = "6001"
        private var nextResult: String? = null

        @JvmStatic
        fun setNextResult(resultStatus: String?) {
            nextResult = resultStatus
        }
    }
}
