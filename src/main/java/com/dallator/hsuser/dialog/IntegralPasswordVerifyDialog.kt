/*
 * Bottom-anchored, non-cancellable dialog that has the user enter a six-digit trade password to
 * spend points on an order. DialogPassView reports the whole current input on every change, and
 * the boxes in passwor_ly mirror it as asterisks. Once six characters are entered, getRsa fetches
 * a public key and chains into useIntegral. useIntegral encrypts the password with that key and
 * submits it with the order id and point count. rsa, psw and finalPwd are shared state: getRsa
 * must fill rsa before useIntegral reads it, and psw must already hold the entered password.
 */
package com.dallator.hsuser.dialog

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.VerifyCodeActivity
import com.dallator.hsuser.base.BaseDialogFragment
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.bean.RSA
import com.dallator.hsuser.entity.UseIntegralEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseDoubleListener
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.RSAUtils
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.DialogPassView

/**
 * 积分抵扣密码弹窗验证界面
 *
 */
class IntegralPasswordVerifyDialog : BaseDialogFragment(
    gravity = Gravity.BOTTOM,
    cancel = false
), View.OnClickListener {

    companion object {
        /**
         * Packs the values into arguments under the keys initViews reads back; note that the
         * points amount is stored under "inputStr".
         */
        fun newInstance(
            inputIntegral: Double,
            inputPrice: Double,
            orderId: String
        ): IntegralPasswordVerifyDialog {
            val fragment = IntegralPasswordVerifyDialog()
            val bundle = Bundle()
            bundle.putDouble("inputStr", inputIntegral)
            bundle.putDouble("inputPrice", inputPrice)
            bundle.putString("orderId", orderId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Fixed 450dp height, converted to pixels for the current screen density.
     */
    override fun getCustomHeight() = ScreenUtils.dp2px(MyApplication.appContext, 450f)

    /**
     * Receives the server response on the UI thread just before the dialog closes; if it is null
     * the dialog simply closes after success.
     */
    var resp: ResponseDoubleListener<String>? = null
    var inputIntegral: Double? = null // 积分
    var inputPrice: Double? = null // 抵扣金额
    var orderId: String = ""

    /**
     * rsa is set by getRsa, psw holds the latest input from DialogPassView, and finalPwd is the
     * encrypted form of psw produced in useIntegral.
     */
    private var rsa: RSA? = null // RSA对象
    private var psw: String? = null // 输入的交易密码
    private var finalPwd: String? = null // 最终要传到后台的密码

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_integral_verify_dismiss -> {
                // 退出
                dismiss()
            }
            // 忘记交易密码
            R.id.forget_trade_password -> {
                // Opens the password reset flow with type "psw" while this dialog stays open
                // underneath.
                startActivity(
                    Intent(
                        context,
                        VerifyCodeActivity::class.java
                    ).putExtra("type", "psw")
                )
            }
        }
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_integral_pass_verify, null)
        val listener = object : ResponseListener<String> {
            // Called with the full input string each time, not a single keystroke.
            override fun response(data: String) {
                psw = data
                val linearLayout: LinearLayout = v.findViewById(R.id.passwor_ly)
                // Every box is cleared first so that deleting reduces the stars; going from "123"
                // to "12" leaves the third box empty.
                for (y in 0 until linearLayout.childCount) {
                    (linearLayout.getChildAt(y) as TextView).text = ""
                }

                // Each of the first data.length boxes shows "*", so the digits themselves never
                // appear on screen.
                for (x in data.indices)
                    (linearLayout.getChildAt(x) as TextView).text = "*"

                // Only a complete six-character entry triggers verification, and each time the
                // length reaches six a new request starts.
                if (data.length == 6) {
                    // 验证密码
                    getRsa()
                }
            }
        }
        val dialogPass = DialogPassView(context,listener)
        val layout: RelativeLayout=v.findViewById(R.id.psw_container)
        layout.addView(dialogPass.v)
        val layoutParms = dialogPass.v.layoutParams as RelativeLayout.LayoutParams
        layoutParms.width = RelativeLayout.LayoutParams.MATCH_PARENT
        layoutParms.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        layoutParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        dialogPass.v.layoutParams = layoutParms

        val iv_dismiss = v.findViewById<ImageView>(R.id.iv_integral_verify_dismiss)
        iv_dismiss.setOnClickListener(this)

        val forget_trade_password = v.findViewById<TextView>(R.id.forget_trade_password)
        forget_trade_password.setOnClickListener(this)

        // Missing arguments fall back to 0.0 points, 0.0 price and an empty order id.
        inputIntegral = arguments.getDouble("inputStr", 0.0)
        inputPrice = arguments.getDouble("inputPrice", 0.0)
        orderId = arguments.getString("orderId") ?: ""

        val tv_integral_verify_price = v.findViewById<TextView>(R.id.tv_integral_verify_price)
        // toInt truncates the points toward zero, so 150.9 is shown as 150.
        tv_integral_verify_price.text = "使用${inputIntegral?.toInt()}积分抵扣${Utils.decimalPrice(inputPrice)}元"
    }

    /**
     * 获取RSA
     */
    private fun getRsa() {
        // A key is requested for each attempt, and useIntegral runs only after rsa has been
        // assigned.
        Api.getRsa(object : Cback<RSAEntity> {
            override fun onSuccess(data: RSAEntity) {
                rsa = data.data
                useIntegral()
            }
            override fun onErr(errCode: String, errorDesc: String) {
                // The error toast is posted through the activity's UI thread; if activity is null,
                // nothing is shown.
                activity?.runOnUiThread {
                    Toast.makeText(context, errorDesc, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * 带积分抵扣
     */
    private fun useIntegral() {
        // Rebuilds the public key from the server's modulus and exponent, so only the encrypted
        // password leaves the device.
        val publicKey = RSAUtils.getPublicKey(rsa?.modulus, rsa?.exponent)!!
        finalPwd = RSAUtils.encrypt(publicKey, psw!!)
        Api.useIntegral(
            ordersId = orderId,
            integral = inputIntegral?.toInt().toString(),
            passwd = finalPwd,
            cback = object : Cback<UseIntegralEntity> {
                override fun onSuccess(data: UseIntegralEntity) {
                    // The listener runs before dismiss, while the dialog is still attached.
                    activity?.runOnUiThread {
                        resp?.response(data)
                        dismiss()
                    }
                }

                // On failure the dialog stays open with the error toast and no callback.
                override fun onErr(errCode: String, errorDesc: String) {
                    activity?.runOnUiThread {
                        Toast.makeText(context, errorDesc, Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

}
