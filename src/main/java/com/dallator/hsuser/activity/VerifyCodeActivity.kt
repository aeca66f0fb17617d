/*
 * Checks an SMS code sent to the signed-in user's bound phone before moving on to a follow-up
 * screen. initViews reads an optional "type" extra and the phone number from
 * MyApplication.userInfo. The PhoneCode listener enables the next-step button only while four
 * characters are entered. Tapping get_smg_code calls getSms, which on success starts a Timer
 * countdown that keeps that button disabled; tapping next step strips spaces, checks the length
 * and calls verifyCode. The "type" value picks both the purpose string sent to Api and the screen
 * opened after verification, and onActivityResult then decides whether to close.
 */
package com.dallator.hsuser.activity

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.Html
import android.util.Log
import android.view.View
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.PhoneCode
import kotlinx.android.synthetic.main.activity_verify_code.*
import java.util.Timer
import java.util.TimerTask

class VerifyCodeActivity : BaseActivity() {
    /**
     * Request code passed when starting either follow-up screen.
     */
    val REQUEST_FOLLOW_UP = 1
    private var sms: String?=null
    private var acc: String?=null
    /**
     * Set only from the "type" extra; "psw" selects the trade-password flow, and any other value
     * or none selects the phone-change flow.
     */
    var type: String? = null

    /**
     * Created anew on each successful send, and cancelled when the countdown reaches zero or in
     * onDestroy.
     */
    var countdownTimer: Timer? = null
    override fun initViews() {
        setContentView(R.layout.activity_verify_code)
        title_tv.text = "输入验证码"
        get_smg_code_error.visibility = View.INVISIBLE
        if(intent.hasExtra("type")){
            type = intent.getStringExtra("type")
        }

        // The button starts disabled with the plain background; only onSucess enables it.
        verify_code_next_step.isEnabled = false
        verify_code_next_step.background = resources.getDrawable(R.drawable.ripple_radius_3)
        acc = MyApplication.userInfo?.mobilePhone
        if (!acc.isNullOrEmpty()){
            // substring(7) keeps the characters after the first seven, so an 11-digit number shows
            // its last four digits.
            verfy_code_phone_end.text = "获取绑定手机 ${acc!!.substring(7, acc!!.length)} 验证码"
        }

        verify_phonecode.setOnInputListener(object: PhoneCode.OnInputListener {
            override fun onSucess(code: String?) {
                get_smg_code_error.visibility = View.INVISIBLE

                Log.e("onSucess", code)
                val phoneCode = verify_phonecode.phoneCode
                // Spaces are removed before counting, so the button is enabled only when exactly
                // four non-space characters are entered.
                if (phoneCode.replace(" ", "").length == 4) {
                    verify_code_next_step.isEnabled = true
                    verify_code_next_step.background =
                        resources.getDrawable(R.drawable.ripple_radius_3_gradient_btn)
                }
            }

            // Any further edit disables the button again and hides the error, so the button state
            // follows the current input.
            override fun onInput() {
                Log.e("onInput",  "onInput")
                get_smg_code_error.visibility = View.INVISIBLE
                verify_code_next_step.isEnabled = false
                verify_code_next_step.background = resources.getDrawable(R.drawable.ripple_radius_3)
            }

        })
    }

    override fun clickButton(v: View) {
            when (v.id) {
                R.id.back_btn -> {
                    finish()
                }

                R.id.rLeft -> {
                    finish()
                }

                R.id.get_smg_code -> {
                    // getSms needs acc, so without a bound phone number this tap does nothing.
                    if (acc != null)
                        getSms()
                }

                R.id.verify_code_next_step -> {
                    sms = verify_phonecode.phoneCode
                    sms = sms!!.replace(" ", "")
                    if (sms == null) {
                        get_smg_code_error.visibility = View.VISIBLE
                        get_smg_code_error.text = "验证码不能为空"
                        return
                    }
                    // Fewer than four characters shows an error text and stops before any network
                    // call.
                    if (sms!!.length < 4) {
                        get_smg_code_error.visibility = View.VISIBLE
                        get_smg_code_error.text = "请输入正确验证码"
                        return
                    }
                    verifyCode()
                }
            }
    }

    private fun getSms() {
        // Disabled to block repeated sends; it is re-enabled in onErr or when the countdown ends.
        get_smg_code.isEnabled = false
        showProgessDialog(true)
        Api.getSms(acc!!, if(type == "psw") "TRADE_PASSWORD" else "NOW_PHONENUMBER", object : Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("已发送")
                    countdownTimer = Timer()
                    // cd starts at 60. The first tick, after 1000 ms, shows 60 and lowers cd to
                    // 59, so labels 60 down to 1 appear over about 60 seconds and the 61st tick
                    // restores the button.
                    var cd = 60
                    val orange = ContextCompat.getColor(getContext(), R.color.FF5F0B)
                    val gray = ContextCompat.getColor(getContext(), R.color.gray5)
                    countdownTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            // TimerTask.run executes on the Timer's own thread, so view updates
                            // are posted to the UI thread.
                            runOnUiThread {
                                if (cd > 0) {
                                    get_smg_code.text = Html.fromHtml("获取验证码($cd)")
                                    cd--
                                    get_smg_code.setTextColor(gray)
                                } else {
                                    get_smg_code.isEnabled = true
                                    get_smg_code.setTextColor(orange)
                                    get_smg_code.text = Html.fromHtml("获取验证码")
                                    // Cancels the Timer in countdownTimer, which ends its thread too.
                                    countdownTimer?.cancel()
                                }
                            }
                        }
                    }, 1000, 1000)
                }
            }

            // No countdown was started, so the button is re-enabled at once.
            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    get_smg_code.isEnabled = true
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK clears the entered code and the error; any other result leaves the screen
        // as it was.
        if (resultCode == Activity.RESULT_OK) {
            get_smg_code_error.text = ""
            get_smg_code_error.visibility = View.INVISIBLE
            verify_phonecode.clearCodes()
            // Closes when there is no data, no "isSuccess" extra, or isSuccess is true; the screen
            // stays open only when the extra is explicitly false.
            if (data == null || !data.hasExtra("isSuccess") || data.getBooleanExtra("isSuccess", false)) {
                finish()
            }
        }
    }

    //验证 验证码
    fun verifyCode() {
        // Sends the space-stripped code set by clickButton, the phone number and the same purpose
        // string used by getSms; on success it opens TradePswActivity for "psw" and
        // ModifyPhoneConfirmActivity otherwise.
        Api.verifyMsgCode(sms!!, acc!!, if(type == "psw") "TRADE_PASSWORD" else "NOW_PHONENUMBER", object :Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    if (type == "psw") {
                        // Both follow-up screens use request code REQUEST_FOLLOW_UP; onActivityResult
                        // only looks at resultCode, not which screen answered.
                        startActivityForResult(Intent(getContext(), TradePswActivity::class.java), REQUEST_FOLLOW_UP)
                    } else {
                        startActivityForResult(Intent(getContext(), ModifyPhoneConfirmActivity::class.java), REQUEST_FOLLOW_UP)
                    }
                }

            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }

        })
    }

    override fun onDestroy() {
        // Stops the countdown so its thread posts no more view updates after the activity is gone.
        countdownTimer?.cancel()
        super.onDestroy()
    }
}
