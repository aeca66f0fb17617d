/*
 * Lets the user change the account's phone number by entering a new number and an SMS code. Text
 * watchers hide error labels and toggle the clear button as the user types. The code button checks
 * the number, requests an SMS and runs a 60-second countdown on a Timer whose ticks are posted to
 * the UI thread. The commit button repeats both checks, confirms a cached user exists, then sends
 * the number and code and finishes with RESULT_OK on success. The check methods fill acc and sms,
 * which the network calls read with !!, so a check must run before each call.
 */
package com.dallator.hsuser.activity

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.CodeTextWatcher
import com.dallator.hsuser.utils.PhoneTextWatcher
import kotlinx.android.synthetic.main.activity_modify_phone_confirm.*
import java.util.Timer
import java.util.TimerTask

class ModifyPhoneConfirmActivity : BaseActivity() {
    /**
     * Holds the text as typed until preLoginNameCheck replaces it with the space-free 11-digit
     * form.
     */
    var acc: String? = null
    private var sms: String? = null
    private var code: String? = null
    /**
     * A new Timer is created on each successful SMS request; it is cancelled when the countdown
     * reaches zero and in onDestroy.
     */
    var countdownTimer: Timer? = null

    override fun initViews() {
        setContentView(R.layout.activity_modify_phone_confirm)
        title_tv.text = "修改手机"
        login_code_btn.text = Html.fromHtml("<u>获取验证码</u>")
        initTextWacher()
    }

    private fun initTextWacher() {
        clear_login_name.visibility = View.INVISIBLE
        // Caps the phone field at 13 characters, counting any spaces; the check strips spaces
        // before requiring 11 digits.
        setEditTextInputSpace(login_name_edit, 13)
        login_name_edit.addTextChangedListener(object : PhoneTextWatcher(login_name_edit) {
            override fun afterTextChanged(editable: Editable?) {
                super.afterTextChanged(editable)
                // Any edit hides an earlier error, and the clear button is shown only while the
                // field has text.
                if (editable != null) {
                    login_name_error.visibility = View.INVISIBLE
                    if (editable.toString().isNotEmpty()) {
                        if (clear_login_name.visibility == View.INVISIBLE)
                            clear_login_name.visibility = View.VISIBLE
                    } else if (clear_login_name.visibility == View.VISIBLE)
                        clear_login_name.visibility = View.INVISIBLE
                } else clear_login_name.visibility = View.INVISIBLE
            }
        })
        login_code_edit.addTextChangedListener(object : CodeTextWatcher(login_code_edit) {
            override fun afterTextChanged(editable: Editable?) {
                super.afterTextChanged(editable)
                if (editable != null) {
                    msg_code_error.visibility = View.INVISIBLE
                }
            }
        })

    }

    //初始化EditText
    private fun setEditTextInputSpace(editText: EditText, length: Int) {
        // Returning "" drops a chunk that is a single space or newline; returning null keeps the
        // input unchanged.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            if (source == " " || source.toString().contentEquals("\n")) "" else null
        }
        // Only the phone field gets the length cap; any other field gets just the whitespace
        // filter.
        if (editText.id == R.id.login_name_edit) {
            editText.setFilters(arrayOf<InputFilter>(filter, InputFilter.LengthFilter(length)))
        } else {
            editText.setFilters(arrayOf<InputFilter>(filter))
        }
    }

    //账号检测
    private fun preLoginNameCheck(): Boolean {
        acc = login_name_edit.text.toString()
        //账号名称是否空白检测
        if (acc.isNullOrEmpty()) {
            //显示错误提示
            login_name_error.text = "请填写手机号码"
            login_name_error.visibility = View.VISIBLE
            return false
        }
        //获取账户
        var phone = acc!!.replace(" ", "").trim()
        // Example: "138 0013 8000" becomes "13800138000", which starts with 1 and has 11
        // characters, so acc is set to it.
        if (phone.startsWith("1") && phone.length == 11){
            acc = phone
        }else{
            //账号有误，请重新输入
            login_name_error.text = "手机号有误，请重新输入"
            login_name_error.visibility = View.VISIBLE
            return false
        }
        return true
    }

    //验证码检测
    private fun preLoginCode(): Boolean {
        //获取验证码信息
        sms = login_code_edit.text.toString()
        //空白检测
        if (sms.isNullOrEmpty()) {
            //显示错误提示
            msg_code_error.text = "请输入验证码"
            msg_code_error.visibility = View.VISIBLE
            return false
        }
        //获取验证码
        sms = sms!!.replace(" ", "").trim()
        //长度检测
        if (sms!!.length != 4) {
            //显示错误提示
            msg_code_error.text = "请输入4位验证码"
            msg_code_error.visibility = View.VISIBLE
            return false
        }
        return true
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> {
                // The on-screen back buttons report RESULT_OK, the same code a successful change
                // returns.
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.clear_login_name -> {
                login_name_edit.text = Editable.Factory.getInstance().newEditable("")
            }
            R.id.login_code_btn -> {
                if (!preLoginNameCheck())
                    return
                login_name_error.visibility = View.INVISIBLE
                getSms()
            }
            R.id.modify_phone_commit -> {
                if (modifyCeck()) {
                    commitData()
                }
            }
        }
    }

    private fun modifyCeck(): Boolean {
        if (!preLoginNameCheck())
            return false
        if (!preLoginCode())
            return false
        // The elvis run block returns false when no user is cached; commitData later dereferences
        // userInfo with !!, so it relies on this check.
        MyApplication.userInfo ?: run {
            showMessage("登录失效，请重新登陆")
            return false
        }
        return true
    }

    private fun getSms() {
        //禁止按钮
        login_code_btn.isEnabled = false
        showProgessDialog(true)
        // acc has already had its spaces stripped by preLoginNameCheck, so stripping it again
        // changes nothing.
        Api.getSms(acc!!.replace(" ", "").trim(), "NEW_PHONENUMBER", object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("已发送")
                    countdownTimer = Timer()
                    // The TimerTask captures cd. The first tick, after 1000 ms, shows 60, and
                    // later ticks show 59 down to 1. The next tick finds cd at 0, restores the
                    // button and cancels the timer, about 61 seconds after sending.
                    var cd = 60
                    //设置颜色
                    val blueColor = ContextCompat.getColor(getContext(), R.color.c2F78FF)
                    val grayColor = ContextCompat.getColor(getContext(), R.color.gray5)
                    countdownTimer?.let {
                        it.schedule(object : TimerTask() {
                            override fun run() {
                                // Timer ticks run on a background thread, so view changes are
                                // posted to the UI thread.
                                runOnUiThread {
                                    if (cd > 0) {
                                        login_code_btn.text = Html.fromHtml("<u>获取验证码(${cd--})</u>")
                                        login_code_btn.setTextColor(grayColor)
                                    } else {
                                        login_code_btn.isEnabled = true
                                        login_code_btn.setTextColor(blueColor)
                                        login_code_btn.text = Html.fromHtml("<u>获取验证码</u>")
                                        countdownTimer?.cancel()
                                    }
                                }
                            }
                        }, 1000, 1000)
                    }
                }
            }

            // On failure the button is re-enabled at once, with no countdown.
            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    login_code_btn.isEnabled = true
                }
            }
        })

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming the back key finishes the activity with RESULT_OK instead of using the default
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Cancelling here stops further ticks from updating the views of the destroyed activity.
        countdownTimer?.cancel()
        super.onDestroy()
    }

    fun commitData() {
        // modifyCeck sets acc and sms just before this call, so the !! dereferences rely on that
        // order.
        Api.modifyUserPhoneNumber(acc!!, sms!!, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    // The cached user's phone is set to the space-free number that was sent.
                    MyApplication.userInfo!!.mobilePhone = acc
                    Toast.makeText(getContext(), "更改成功", Toast.LENGTH_LONG).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }

        })

    }
}
