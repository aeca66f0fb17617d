/*
 * Runs the login screen, which offers two ways in: a phone number with a 4-digit SMS code, or
 * WeChat authorization. Both end by storing a user token and loading the user profile. In the
 * phone path, clickButton runs preLoginNameCheck and then getSms, and later loginCeck and then
 * login. The checks leave the cleaned number and code in acc and sms, which getSms,
 * findUserByPhone and login read with !!. The WeChat path starts in wechatPreLogin and resumes
 * when a local broadcast delivers an authorization code, then goes through wechatLoginToken and
 * getWeiXin. The isForceLogout flag decides whether leaving the screen opens MainActivity or just
 * finishes.
 */
package com.dallator.hsuser.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.ForceLogoutDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.LoginTokenEntity
import com.dallator.hsuser.entity.UserExistEntity
import com.dallator.hsuser.entity.WeiXinBeanEntity
import com.dallator.hsuser.entity.bean.WXuserInfo
import com.dallator.hsuser.entity.bean.WeiXinToken
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.Constants
import com.dallator.hsuser.utils.CodeTextWatcher
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.utils.NetUtils
import com.dallator.hsuser.utils.PhoneTextWatcher
import com.st.milaysport.utils.SPUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.Log
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Timer
import java.util.TimerTask

class LoginActivity : BaseActivity() {
    private val REQUEST_EXTERNAL_STORAGE = 2
    /**
     * Created in initWechat, which initViews calls first; wechatPreLogin dereferences it with !!,
     * so it must exist before any click.
     */
    private var iwxapi: IWXAPI? = null
    private var lbm: LocalBroadcastManager? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Copied from the launching intent's extra. Close, back and initUserInfo read it, and
     * getWeiXinUserInfo passes it to BindingActivity. Close and initUserInfo reset it to false
     * after starting MainActivity.
     */
    var isForceLogout = false

    companion object {
        /**
         * Static reference to the live screen, set in initViews and set back to null in onDestroy
         * so it does not outlive the activity.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: LoginActivity? = null
    }

    override fun initViews() {
        // Must come first, because every synthetic view reference below needs the inflated layout.
        setContentView(R.layout.activity_login)
        initWechat()
        login_code_btn.text = Html.fromHtml("<u>获取验证码</u>")
        instance = this

        initTextWacher()

        attention.text = Html.fromHtml("<font color='#FF111C'>*</font>未注册过的手机号验证后自动创建花生贝账户")

        // The extra is read twice; the flag is only set when the extra is true. The dialog cannot
        // be dismissed by back or outside touch, and its listener ignores the result.
        if (intent.getBooleanExtra("isForceLogout", false)) {
            isForceLogout = intent.getBooleanExtra("isForceLogout", false)
            val dialogFragment =
                ForceLogoutDialog(object : ResponseListener<Int> {
                    override fun response(data: Int) {
                    }
                })
            dialogFragment.isCancelable = false
            dialogFragment.show(fragmentManager, "")
        }
    }

    private fun initWechat() {
        // Registers the app id with the SDK, then listens on the local broadcast manager for
        // "ACTION.WX.LOGIN". onDestroy unregisters the receiver.
        iwxapi = WXAPIFactory.createWXAPI(context, Constants.WEIXINAPI, true)
        lbm = LocalBroadcastManager.getInstance(context)
        iwxapi!!.registerApp(Constants.WEIXINAPI)
        val filter = IntentFilter("ACTION.WX.LOGIN")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The "code" extra of the broadcast is the authorization code that
                // wechatLoginToken exchanges for a token.
                var code = intent.getStringExtra("code")
                wechatLoginToken(code)
            }
        }
        lbm!!.registerReceiver(broadcastReceiver, filter)
    }

    private fun initTextWacher() {
        clear_login_name.visibility = View.INVISIBLE
        login_invitation_code_clear.visibility = View.INVISIBLE
        // 13 characters hold an 11-digit number plus two spaces, as in "138 1234 5678".
        // preLoginNameCheck strips those spaces before validating.
        setEditTextInputSpace(login_name_edit, 13)
        login_name_edit.addTextChangedListener(object : PhoneTextWatcher(login_name_edit) {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Any edit hides the stale error label. The clear button is shown exactly when the
                // field is non-empty.
                if (s != null) {
                    login_name_error.visibility = View.INVISIBLE
                    if (s.toString().isNotEmpty()) {
                        if (clear_login_name.visibility == View.INVISIBLE) {
                            clear_login_name.visibility = View.VISIBLE
                        }
                    } else {
                        if (clear_login_name.visibility == View.VISIBLE) {
                            clear_login_name.visibility = View.INVISIBLE
                        }
                    }
                } else {
                    clear_login_name.visibility = View.INVISIBLE
                }
            }
        })
        login_code_edit.addTextChangedListener(object : CodeTextWatcher(login_code_edit) {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                if (s != null) {
                    // Typing in the code field hides the code error shown by preLoginCode.
                    msg_code_error.visibility = View.INVISIBLE
                }
            }
        })
        // The invitation code is capped at 11 characters; login removes its spaces before sending.
        login_invitation_code_edit.filters = arrayOf(InputFilter.LengthFilter(11))
        login_invitation_code_edit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // The button is first hidden and then shown again if there is text, so in the
                    // end it is visible only for non-empty input.
                    login_invitation_code_clear.visibility = View.INVISIBLE
                    if (s.toString().isNotEmpty()) {
                        if (login_invitation_code_clear.visibility == View.INVISIBLE) {
                            login_invitation_code_clear.visibility = View.VISIBLE
                        }
                    } else {
                        if (login_invitation_code_clear.visibility == View.VISIBLE) {
                            login_invitation_code_clear.visibility = View.INVISIBLE
                        }
                    }
                } else {
                    login_invitation_code_clear.visibility = View.INVISIBLE
                }
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.close_btn -> {
                // In the forced-logout case this screen is not finished; MainActivity is started
                // on top and the flag is cleared.
                if (isForceLogout) {
                    startActivity(Intent(context, MainActivity::class.java))
                    isForceLogout = false
                } else {
                    finish()
                }
            }
            R.id.login_code_btn -> {
                // preLoginNameCheck sets acc, which getSms and findUserByPhone then read with !!.
                if (!preLoginNameCheck()) return
                login_name_error.visibility = View.INVISIBLE
                getSms()
            }
            R.id.login_btn -> {
                // loginCeck fills both acc and sms, so login can use them without further checks;
                // without a connection the tap does nothing.
                if (!loginCeck()) return
                if (!NetUtils.isConnected(context)) return
                login()
            }
            R.id.clear_login_name -> {//清空手机号
                login_name_edit.text = Editable.Factory.getInstance().newEditable("")
            }
            R.id.login_invitation_code_clear -> {
                login_invitation_code_edit.text = Editable.Factory.getInstance().newEditable("")
            }
            R.id.wechat_login -> {//微信登录
                wechatPreLogin()
            }
            // Both agreement links take their URLs from MyApplication.appStartConfig, so a null
            // config passes a null "url" extra.
            R.id.login_agreement_btn -> {
                startActivity(
                    Intent(
                        context,
                        PublicH5Activity::class.java
                    ).putExtra("url", MyApplication.appStartConfig?.userServiceAgreement)
                        .putExtra("title", "用户使用协议")
                )
            }
            R.id.login_agreement_btn2 -> {
                startActivity(
                    Intent(
                        context,
                        PublicH5Activity::class.java
                    ).putExtra("url", MyApplication.appStartConfig?.usePrivatePolicy)
                        .putExtra("title", "隐私协议")
                )
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the close button, this path does not reset isForceLogout, and the key event
            // is still passed on to super.
            if (isForceLogout) {
                startActivity(Intent(context, MainActivity::class.java))
            } else {
                finish()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops at the first failing check, so at most one error label is updated per tap.
     */
    private fun loginCeck(): Boolean {
        if (!preLoginNameCheck()) return false
        if (!preLoginCode()) return false
        return true
    }

    //对输入框设置最大输入长度和禁止输入空格
    private fun setEditTextInputSpace(editText: EditText, length: Int) {
        // Returning "" discards the inserted text and null keeps it. Only a source that is exactly
        // one space or one newline is dropped, so a pasted "1 2" passes through.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            if (source == " " || source.toString().contentEquals("\n"))
                ""
            else
                null
        }
        // Only the phone field also gets the length cap; any other field gets just the
        // space/newline filter.
        if (editText.id == R.id.login_name_edit) {
            editText.filters = arrayOf(filter, InputFilter.LengthFilter(length))
        } else {
            editText.filters = arrayOf(filter)
        }
    }

    private var acc: String? = null
    //检验手机号码是否规范
    private fun preLoginNameCheck(): Boolean {
        acc = login_name_edit.text.toString()
        if(acc.isNullOrEmpty()){
            login_name_error.text="请填写手机号码"
            login_name_error.visibility = View.VISIBLE
            return false
        }else{
            // Example: "138 1234 5678" becomes "13812345678", which starts with 1 and has 11
            // digits, so acc is replaced with the cleaned number. "2381234567" fails and shows the
            // format error.
            val phone = acc!!.replace(" ", "").trim()
            if(phone.startsWith("1") && phone.length==11) {
                acc = phone
                return true
            }
            login_name_error.text="手机号有误，请重新输入"
            login_name_error.visibility = View.VISIBLE
            return false
        }
    }

    private var sms: String? = null
    //检验输入验证码
    private fun preLoginCode(): Boolean {
        // Spaces are removed and then trimmed, so "12 34" passes as "1234". Any other length, such
        // as "123", shows the 4-digit error.
        sms = login_code_edit.text.toString()
        if(sms.isNullOrEmpty()){
            msg_code_error.text="请输入验证码"
            msg_code_error.visibility = View.VISIBLE
            return false
        }
        sms = sms!!.replace(" ", "")
        sms = sms!!.trim()
        if (sms!!.length != 4) {
            msg_code_error.text="请输入4位验证码"
            msg_code_error.visibility = View.VISIBLE
            return false
        }
        return true
    }

    /**
     * Drives the resend countdown; onDestroy cancels it.
     */
    var countdownTimer: Timer? = null//短信发送倒计时
    private fun getSms() {
        // The button stays disabled until the request fails or the countdown ends.
        login_code_btn.isEnabled = false
        showProgessDialog(true)
        // The "LOGIN_REGISTER" purpose covers both new and existing numbers. findUserByPhone is
        // started right after this call without waiting for the SMS result, so both requests run
        // at once.
        Api.getSms(acc!!.replace(" ", "").trim(), "LOGIN_REGISTER", object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread(Runnable {
                    dialogCancel()
                    showMessage("已发送")
                    countdownTimer = Timer()
                    // cd is captured by the task and post-decremented. The label shows 60 down to
                    // 1 over the first 60 ticks, one per second after a 1-second delay. The 61st
                    // tick sees 0, re-enables the button, restores the red label and cancels the
                    // timer.
                    var cd = 60
                    val red = ContextCompat.getColor(context, R.color.FF3723)
                    val gray = ContextCompat.getColor(context, R.color.gray5)
                    countdownTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread(Runnable {
                                if (cd > 0) {
                                    login_code_btn.text =
                                        Html.fromHtml("<u>" + "获取验证码(" + (cd--) + ")" + "</u>")
                                    login_code_btn.setTextColor(gray)
                                } else {
                                    login_code_btn.isEnabled = true
                                    login_code_btn.setTextColor(red)
                                    login_code_btn.text =
                                        Html.fromHtml("<u>" + "获取验证码" + "</u>")
                                    countdownTimer?.cancel()
                                }
                            })
                        }
                    }, 1000, 1000)
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread(Runnable {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    login_code_btn.isEnabled = true
                })
            }
        })

        //根据手机号码查询是用户是否存在
        findUserByPhone()
    }

    //根据手机号码查询是用户是否存在
    private fun findUserByPhone() {
        // Runs alongside getSms on the same cleaned number. It only shows the invitation-code row,
        // for a number with no account; nothing here hides it again.
        Api.findUserByMobile(acc!!.replace(" ", "").trim(), object : Cback<UserExistEntity> {
            override fun onSuccess(data: UserExistEntity) {
                runOnUiThread(Runnable {
                    //如果用户不存在则显示邀请码
                    if(!data.data){
                        login_invitation_code_ly.visibility= View.VISIBLE
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread(Runnable {
                    // A failed lookup only shows the error; the invitation row keeps its current
                    // state.
                    showErrMsg(errCode, errorDesc)
                })
            }
        })
    }

    //登录
    private fun login() {
        showProgessDialog(true)
        login_btn.isEnabled = false
        // An empty invitation field is sent as an empty string; the two nulls fill the remaining
        // parameters of accountLogin.
        val invitation = login_invitation_code_edit.text.toString().replace(" ","")
        Api.accountLogin(
            acc!!,
            sms!!,
            invitation,
            null,
            null,
            object : Cback<LoginTokenEntity> {
                override fun onSuccess(data: LoginTokenEntity) {
                    runOnUiThread(Runnable {
                        login_btn.isEnabled = true
                        dialogCancel()
                        // The token is stored in preferences and handed to CommonUtils.installUser
                        // before initUserInfo, whose request depends on the current user token. A
                        // null data or empty token just closes the spinner.
                        if (data.data != null) {
                            val token = data.data.userToken
                            if (!token.isNullOrEmpty()) {//登录成功 存储用户userToken 并重新获取当前用户信息
                                SPUtils.put(context, "userToken", token)
                                CommonUtils.installUser(token, context)
                                initUserInfo()
                            }
                        }
                    })
                }

                override fun onErr(errCode: String, errorDesc: String) {
                    runOnUiThread(Runnable {
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                        login_btn.isEnabled = true
                    })
                }
            })
    }

    //微信登录前校验是否安装微信客户端
    private fun wechatPreLogin() {
        // The spinner shown here stays up through the WeChat round trip. It is only closed on the
        // not-installed branch or by a later callback.
        showProgessDialog(true)
        if (!iwxapi!!.isWXAppInstalled()) {
            showMessage("您还未安装微信客户端")
            dialogCancel()
            return
        }
        // The state value is a fixed string; the scope asks for user-info permission, which
        // getWeiXinUserInfo later relies on.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "hs_user_wx_login"
        iwxapi!!.sendReq(req)
    }

    //微信获取token
    private fun wechatLoginToken(code: String) {
        // Exchanges the broadcast code for an access token with grant type "authorization_code".
        // On success it moves straight on to getWeiXin.
        com.dallator.hsuser.net.Api.WechatLoginToken(
            Constants.WEIXINAPI,
            "YOUR_WECHAT_APP_SECRET",
            code,
            "authorization_code",
            object : Cback<WeiXinToken> {
                override fun onSuccess(data: WeiXinToken) {
                    getWeiXin(data)
                }

                override fun onErr(errCode: String, errorDesc: String) {
                    runOnUiThread(Runnable {
                        dialogCancel()
                    })
                    showErrMsg(errCode, errorDesc)
                }
            })
    }

    //根据openid和unionid 登录
    internal fun getWeiXin(weiXinToken: WeiXinToken) {
        // openid and unionid are asserted non-null. A success stores the returned token and
        // follows the same installUser and initUserInfo steps as the phone login.
        Api.WechatLogin(weiXinToken.openid!!, weiXinToken.unionid!!, false, object : Cback<WeiXinBeanEntity> {
            override fun onSuccess(data: WeiXinBeanEntity) {
                runOnUiThread(Runnable {
                    login_btn.isEnabled = true
                    dialogCancel()
                    if (data.data != null) {
                        val bean = data.data
                        if (bean != null) {
                            SPUtils.put(context, "userToken", bean.userToken)
                            CommonUtils.installUser(bean.userToken!!, context)
                            initUserInfo()
                        }
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread(Runnable {
                    // Code 7002 is the only error that does not end the flow. It shows a
                    // bind-phone message, keeps the spinner up and fetches the WeChat profile for
                    // BindingActivity.
                    if (errCode == "7002") {//跳到绑定手机界面
                        showMessage("首次微信登录，请绑定手机号")
                        getWeiXinUserInfo(weiXinToken)
                    } else {
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }

                })
            }
        })
    }

    //根据用户tocken 获取用户信息
    internal fun initUserInfo() {
        // Fetches the profile with the stored token. At the same time it reports MyApplication's
        // address and coordinates through termiReport, whose failure is ignored.
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                runOnUiThread(Runnable {
                    if (data != null) {
                        // The profile is published globally and "refreshBussness" is set to true
                        // before leaving. The screen then either opens MainActivity (forced
                        // logout) or finishes, and finally initJpush is called with the user id.
                        MyApplication.userInfo = data.data
                        SPUtils.put(context, "refreshBussness", true)
                        if (isForceLogout) {
                            startActivity(Intent(context, MainActivity::class.java))
                            isForceLogout = false
                        } else {
                            finish()
                        }
                        CommonUtils.initJpush(data.data.userId, context)
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
        //上报终端地址和经纬度
        Api.termiReport(MyApplication.defaultAddress, MyApplication.lat,
            MyApplication.lnt, object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    Log.e("termiReport", "上报成功")
                }

                override fun onErr(errCode: String, errorDesc: String) {

                }

            })
    }

    //获取微信用户信息
    internal fun getWeiXinUserInfo(data: WeiXinToken) {
        // Uses the access token and openid from the token exchange. The result is passed to
        // BindingActivity with bind=true and the current isForceLogout value, so the next screen
        // can continue the same exit rule.
        Api.weixinInfor(data.access_token!!, data.openid!!, object : Cback<WXuserInfo> {
            override fun onSuccess(data: WXuserInfo) {
                runOnUiThread(Runnable {
                    dialogCancel()
                    startActivity(
                        Intent(
                            context,
                            BindingActivity::class.java
                        ).putExtra("bind", true).putExtra("userInfo", data)
                            .putExtra("isForceLogout", isForceLogout)
                    )
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread(Runnable {
                    dialogCancel()
                })
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    override fun onDestroy() {
        // Clears the static reference, stops any running countdown and unregisters the WeChat
        // receiver, before the base class teardown.
        instance = null
        countdownTimer?.cancel()
        if (lbm != null && broadcastReceiver != null) {
            lbm!!.unregisterReceiver(broadcastReceiver)
        }
        super.onDestroy()
    }
}
