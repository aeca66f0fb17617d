/*
 * Runs the security check for an integral transfer. It reads the recipient, amounts and fee from
 * the launching intent, shows them, and hosts a PSWView keypad whose input arrives through
 * response. On confirm it checks the password, fetches an RSA key, encrypts the password with it
 * and submits the transfer. On success it opens the success screen.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.bean.RSA
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.RSAUtils
import com.dallator.hsuser.view.PSWView

class IntegralPasswordVerifyActivity : BaseActivity(), ResponseListener<String> {
    private lateinit var pswView: PSWView
    /**
     * Holds the modulus and exponent fetched by getRsa; validateTradePsd needs it set first.
     */
    private var rsa: RSA? = null

    private var acc: String? = null
    private var name: String? = null
    private var amount: String? = null
    /**
     * getAmount is the value actually submitted. amount and FeeAmount are only displayed.
     */
    private var getAmount: String? = null
    private var FeeAmount: String? = null
    /**
     * psw holds the plain entered digits. finalPwd is its RSA-encrypted form, which is what
     * transferIntegral receives.
     */
    private var psw: String? = null
    private var finalPwd: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_integral_password_verify)
        findViewById<TextView>(R.id.title_tv).text = "安全验证"
        pswView = PSWView(this@IntegralPasswordVerifyActivity)
        // The keypad view is added before its layout params are cast, because only after addView
        // does it carry RelativeLayout.LayoutParams. It is then stretched to full width and pinned
        // to the bottom.
        findViewById<RelativeLayout>(R.id.psw_container).addView(pswView.v)
        (pswView.v.layoutParams as RelativeLayout.LayoutParams).let {
            it.width = RelativeLayout.LayoutParams.MATCH_PARENT
            it.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            pswView.v.layoutParams = it
        }
        // Each extra is read only when present; absent ones stay null.
        if (intent.hasExtra("phone")) acc = intent.getStringExtra("phone")
        if (intent.hasExtra("name")) name = intent.getStringExtra("name")
        if (intent.hasExtra("amount")) amount = intent.getStringExtra("amount")
        if (intent.hasExtra("FeeAmount")) FeeAmount = intent.getStringExtra("FeeAmount")
        if (intent.hasExtra("getAmount")) getAmount = intent.getStringExtra("getAmount")
        findViewById<TextView>(R.id.integral_amount).text = "${amount}积分"
        findViewById<TextView>(R.id.user_name).text = name.toString()
        findViewById<TextView>(R.id.charge_amount).text = "含手续费${FeeAmount}积分"
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft, R.id.back_btn -> finish()
            R.id.keyboard_tv -> startActivity(Intent(context, VerifyCodeActivity::class.java).putExtra("type", "psw"))
            R.id.confirm_btn -> {
                // Checks run in a fixed order: empty, then length, then whether a password is set,
                // then the network call. For example, "12345" stops at the six-digit message.
                if (psw.isNullOrEmpty()) {
                    showMessage("请输入交易密码")
                    return
                } else if (psw!!.length != 6) {
                    showMessage("请输入6位数交易密码")
                    return
                }
                // Any value other than "1" offers a dialog. Confirming it opens VerifyCodeActivity
                // with type "psw", the same target as keyboard_tv.
                if (MyApplication.userInfo!!.isSettingJYpwd != "1") {
                    TestingDialog().apply {
                        setMessage("去设置交易密码?")
                        setCancleButton(true)
                        setListener(object : TestingDialog.DialogListener {
                            override fun click() {
                                this@IntegralPasswordVerifyActivity.startActivity(Intent(this@IntegralPasswordVerifyActivity.context, VerifyCodeActivity::class.java).putExtra("type", "psw"))
                            }
                        })
                        show(this@IntegralPasswordVerifyActivity.fragmentManager, "")
                    }
                    return
                }
                getRsa()
            }
        }
    }

    //验证交易密码
    private fun getRsa() {
        (findViewById<Button>(R.id.integral_confirm_btn)).isEnabled = false
        showProgessDialog(true)
        // On success the progress dialog stays up, because validateTradePsd chains straight into
        // commitData. On error the button is re-enabled on the UI thread.
        Api.getRsa(object : Cback<RSAEntity> {
            override fun onSuccess(data: RSAEntity) {
                rsa = data.data
                validateTradePsd()
            }

            override fun onErr(errCode: String, errorDesc: String) {
                dialogCancel()
                showErrMsg(errCode, errorDesc)
                runOnUiThread {
                    (findViewById<Button>(R.id.integral_confirm_btn)).isEnabled = true
                }
            }

        })
    }

    fun validateTradePsd() {
        // A key is built from the server's modulus and exponent on every confirm, and the
        // six-digit psw is encrypted with it before submission.
        val publicKey = RSAUtils.getPublicKey(rsa!!.modulus, rsa!!.exponent)
        finalPwd = RSAUtils.encrypt(publicKey!!, psw!!)
        commitData()
    }

    private fun commitData() {
        Api.transferIntegral(getAmount!!.toDouble(), acc!!, finalPwd!!, null, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    (findViewById<Button>(R.id.integral_confirm_btn)).isEnabled = true
                    startActivity(Intent(context, PresentationIntegralSuccessActivity::class.java).putExtra("acc", acc).putExtra("getAmount", getAmount))
                    finish()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    (findViewById<Button>(R.id.integral_confirm_btn)).isEnabled = true
                }
                showErrMsg(errCode, errorDesc)
            }
        })

    }


    /**
     * Stores the string as psw, blanks every slot in passwor_ly, then writes "*" into the first
     * data.length slots. So "123" masks three slots. Every child must be a TextView, and data must
     * not be longer than the child count.
     */
    override fun response(data: String) {
        psw = data
        for (i in 0 until findViewById<LinearLayout>(R.id.passwor_ly).childCount) {
            (findViewById<LinearLayout>(R.id.passwor_ly).getChildAt(i) as TextView).setText("")
        }
        for (i in data.indices) {
            (findViewById<LinearLayout>(R.id.passwor_ly).getChildAt(i) as TextView).setText("*")
        }
    }

}
