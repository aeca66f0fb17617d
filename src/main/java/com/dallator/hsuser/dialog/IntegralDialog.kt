/*
 * A bottom sheet where the user enters how many points to spend against one order. It checks the
 * entry against a minimum, the balance and a cap, then opens a password check dialog. Loading runs
 * in a chain: initViews reads the price and order id from the arguments and calls getIntegralInfo.
 * Its success sets the balance and only then calls integralConfig, which sets the ratio, the
 * limits and enables confirm. Until both calls succeed, amount, cashToIntegralRatio,
 * minOrderIntegral and maxOrderIntegral keep their zero defaults. A confirmed result flows from
 * the password dialog's resp to this dialog's resp.
 */
package com.dallator.hsuser.dialog

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseDialogFragment
import com.dallator.hsuser.entity.IntegralConfigEntity
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.entity.UseIntegralEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseDoubleListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.utils.Utils
import java.math.BigDecimal

class IntegralDialog : BaseDialogFragment(Gravity.BOTTOM, false), View.OnClickListener {

    // 用户可用积分
    var amount = 0
    // 积分兑换比例
    var cashToIntegralRatio = 0.0
    // 最低使用积分
    var minOrderIntegral = 0
    // 最大使用积分
    var maxOrderIntegral = 0
    /**
     * Order price string from the arguments, parsed only in integralConfig to work out
     * maxOrderIntegral.
     */
    var price = ""
    // 本次订单的id
    var orderId = ""
    /**
     * Receives the UseIntegralEntity once the password dialog reports success.
     */
    var resp: ResponseDoubleListener<String>? = null

    companion object {
        /**
         * Stores both values in the arguments under the keys initViews reads back, so they survive
         * the fragment being recreated.
         */
        fun newInstance(price: String, orderId: String): IntegralDialog {
            val dialog = IntegralDialog()
            val bundle = Bundle()
            bundle.putString("price", price)
            bundle.putString("orderId", orderId)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun getCustomHeight(): Int {
        // A fixed height of 330dp, converted to pixels.
        return ScreenUtils.dp2px(MyApplication.appContext, 330f)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The close icon and the cancel text both just dismiss.
            R.id.iv_integral_dismiss, R.id.tv_integral_qx -> {
                dismiss()
            }
            R.id.tv_integral_confirm -> {
                // An empty field stops here, before any value is parsed.
                if (v.findViewById<EditText>(R.id.tv_input_amount).text.isNullOrEmpty()){
                    Toast.makeText(context, "请输入抵扣数量", Toast.LENGTH_LONG).show()
                    return
                }
                // 使用的积分
                val integral = v.findViewById<EditText>(R.id.tv_input_amount).text.toString()
                // 验证积分合不合法
                if (Utils.doublePrice(integral) < minOrderIntegral) {
                    Toast.makeText(context, "当前订单最小使用积分$minOrderIntegral", Toast.LENGTH_LONG).show()
                    return
                }
                if (Utils.doublePrice(integral) > amount) {
                    Toast.makeText(context, "积分不足", Toast.LENGTH_LONG).show()
                    return
                }
                if (Utils.doublePrice(integral) > maxOrderIntegral) {
                    Toast.makeText(context, "当前订单最大使用积分$maxOrderIntegral", Toast.LENGTH_LONG).show()
                    return
                }
                // Passes the points and their cash value: 400 points at a ratio of 100 gives 4.0.
                val dialog = IntegralPasswordVerifyDialog.newInstance(
                    Utils.doublePrice(integral),
                    Utils.doublePrice(integral) / cashToIntegralRatio,
                    orderId
                )
                // Forwards the result to this dialog's own listener, then closes this dialog.
                dialog.resp = object : ResponseDoubleListener<String> {
                    override fun response(data: UseIntegralEntity) {
                        resp?.response(data)
                        this@IntegralDialog.dismiss()
                    }
                }
                dialog.show(fragmentManager, "")
            }
        }
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_integral, null)
        v.findViewById<ImageView>(R.id.iv_integral_dismiss).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tv_integral_confirm).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tv_integral_qx).setOnClickListener(this)
        // The !! requires the dialog to be created through newInstance, which always sets the
        // arguments.
        price = arguments!!.getString("price") ?: ""
        orderId = arguments!!.getString("orderId") ?: ""
        // Starts the chained load; integralConfig is called from its success.
        getIntegralInfo()
        v.findViewById<EditText>(R.id.tv_input_amount).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 去掉输入开头的0
                val contents = s.toString()
                // Deleting one character through the Editable fires this watcher again, so "007"
                // becomes "07" and then "7"; a lone "0" is kept because of the length check.
                if (s.toString().length > 1 && contents.trim().startsWith("0")) {
                    if (s != null) {
                        s.replace(0, 1, "")
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // An empty field restores the balance and its label.
                if (s.isEmpty()) {
                    v.findViewById<TextView>(R.id.tv_available_info).visibility = View.VISIBLE
                    v.findViewById<TextView>(R.id.tv_available_amount).text = amount.toString()
                    return
                }
                // An entry above the balance hides the label and shows a warning in the balance
                // view; any other entry restores both.
                if (Utils.doublePrice(s.toString()) > amount) {
                    v.findViewById<TextView>(R.id.tv_available_info).visibility = View.GONE
                    v.findViewById<TextView>(R.id.tv_available_amount).text = "输入积分超过可用积分"
                } else {
                    v.findViewById<TextView>(R.id.tv_available_info).visibility = View.VISIBLE
                    v.findViewById<TextView>(R.id.tv_available_amount).text = amount.toString()
                }
            }
        })
    }

    /**
     * Runs its result on the UI thread. When data.data is null nothing is set, so confirm is not
     * enabled here and the limits stay zero.
     */
    fun integralConfig() {
        Api.integralConfig(object : Cback<IntegralConfigEntity> {
            override fun onSuccess(data: IntegralConfigEntity) {
                activity?.runOnUiThread {
                    if (data.data != null) {
                        v.findViewById<TextView>(R.id.tv_integral_confirm).isEnabled = true
                        minOrderIntegral =
                            Utils.doublePrice(data.data.integralUseMinAmount).toInt()
                        cashToIntegralRatio = Utils.doublePrice(data.data.cashToIntegralRatio)
                        // The cap is the order price turned into points and truncated toward zero:
                        // a price of 12.34 at a ratio of 100 gives 1234 points. Decimal arithmetic
                        // keeps 4.35 at 100 from landing just below 435.
                        maxOrderIntegral =
                            (BigDecimal.valueOf(Utils.doublePrice(price)) * BigDecimal.valueOf(cashToIntegralRatio)).toInt()

                        // 最大使用积分
                        v.findViewById<TextView>(R.id.tv_integral_max).text = Html.fromHtml(
                                "<font  color='#949AA8'>本次最多可使用 </font>"
                                        + "<font  color='#FF111C'> " + maxOrderIntegral.toString() + "</font>"
                                        + "<font  color='#949AA8'> 积分抵扣</font>"
                                        + "<font  color='#FF111C'> " + Utils.decimalPrice(maxOrderIntegral / cashToIntegralRatio) + "</font>"
                                        + "<font  color='#949AA8'> 元</font>" +
                                        "<font color='#F1303D'> "
                            )
                        // 兑换的比例
                        v.findViewById<TextView>(R.id.tv_integral_config).text =
                            "* " + cashToIntegralRatio.toInt() + "积分=1元，最低使用" + minOrderIntegral + "积分"
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
            }
        })
    }

    private fun getIntegralInfo() {
        Api.getWalletInfo(object : Cback<IntegralInfoEntity> {
            // The balance is set before integralConfig is called, so the config is fetched only
            // after a successful balance load.
            override fun onSuccess(data: IntegralInfoEntity) {
                activity?.runOnUiThread {
                    amount = Utils.doublePrice(data.data.amount).toInt()
                    v.findViewById<TextView>(R.id.tv_available_amount).text = amount.toString()
                    integralConfig()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                // A failed balance load only shows the server's message; integralConfig is not
                // reached.
                activity?.runOnUiThread {
                    Toast.makeText(context, errorDesc, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

}
