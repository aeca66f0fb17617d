/*
 * Binds a phone number to the WeChat user passed in the intent: the user types a mobile number,
 * asks for an SMS code and submits it, with an optional invitation code. Asking for a code also
 * checks whether the number already has an account, and shows the invitation-code row when it does
 * not. A successful login stores the token and then runs a chain of calls: download the WeChat
 * avatar, upload it through MyOSS, save the nickname and uploaded URL, fetch the profile, then
 * open MainActivity or return RESULT_OK depending on isLogin. acc and sms are filled by the
 * validation methods and must be set before getSms or login run, and network callbacks switch to
 * the UI thread before touching views.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.LoginTokenEntity
import com.dallator.hsuser.entity.UserExistEntity
import com.dallator.hsuser.entity.bean.WXuserInfo
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.CodeTextWatcher
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.utils.MyOSS
import com.dallator.hsuser.utils.PhoneTextWatcher
import com.dallator.hsuser.view.LastInputEditText
import com.st.milaysport.utils.SPUtils
import com.tencent.mm.opensdk.utils.Log

import java.util.Timer
import java.util.TimerTask

class BindingActivity: BaseActivity() {
    /**
     * Read from the "userInfo" extra in initViews; its openid and unionid go to the login call,
     * and its headimgurl and nickname feed the avatar and profile steps, so the extra must be
     * present.
     */
    lateinit var wXuserInfo: WXuserInfo
    /**
     * Phone number written by preLoginNameCheck: with spaces removed when it passes, and as the
     * raw field text when it fails.
     */
    lateinit var acc: String
    /**
     * Code text written by preLoginCode and sent by login.
     */
    private lateinit var sms: String
    private var isForceLogout = false
    /**
     * When true, the screen hands a result back to its caller instead of starting MainActivity,
     * and both back paths report RESULT_CANCELED.
     */
    var isLogin=false
    /**
     * Created anew on each successful SMS send; it is cancelled when the countdown reaches zero or
     * in onDestroy.
     */
    var countdownTimer: Timer? =null
    override fun initViews() {
        setContentView(R.layout.activity_binding)
        findViewById<TextView>(R.id.title_tv).text="绑定手机号"
        wXuserInfo = intent.getParcelableExtra("userInfo")
        // Html.fromHtml renders the label underlined, so it looks like a link.
        findViewById<TextView>(R.id.login_code_btn).text = Html.fromHtml("<u>获取验证码</u>")
        initTextWacher()
        if (intent.hasExtra("isLogin")) {
            isLogin = intent.getBooleanExtra("isLogin", false)
        }
        if (intent.hasExtra("isForceLogout")) {
            isForceLogout = intent.getBooleanExtra("isForceLogout", false)
        }
        // The two agreement buttons read these URLs, so the config is fetched again when it is
        // missing or either URL is empty.
        if (MyApplication.appStartConfig == null ||
            MyApplication.appStartConfig?.userServiceAgreement.isNullOrEmpty() ||
            MyApplication.appStartConfig?.usePrivatePolicy.isNullOrEmpty()
        ){
            /**更新协议依据*/
            getAppStartCongif()
        }
    }
    /**
     * Saves the returned config into MyApplication.appStartConfig on the UI thread; a failure only
     * shows the error and leaves the old value in place.
     */
    private fun getAppStartCongif() {
        Api.getAppStatData(object :Cback<AppStartEntity>{
            override fun onSuccess(data: AppStartEntity) {
                runOnUiThread {
                    MyApplication.appStartConfig=data.data
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode,errorDesc)
            }

        })
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.login_btn->{
                // Both checks must pass before login is called, because they are what fill acc and
                // sms.
                if (loginCeck()) login()
            }
            R.id.back_btn,R.id.rLeft->{
                // setResult is called only in login mode, so a caller that waits for a result sees
                // an explicit cancel; otherwise the screen just closes.
                if (isLogin){
                    setResult(RESULT_CANCELED)
                }
                finish()
            }
            R.id.clear_login_name->{
                findViewById<EditText>(R.id.login_name_edit).setText(Editable.Factory.getInstance().newEditable(""))
            }
            R.id.login_invitation_code_clear->{
                findViewById<EditText>(R.id.login_invitation_code_edit).setText(Editable.Factory.getInstance().newEditable(""))
            }
            R.id.login_code_btn->{
                // getSms uses acc, which preLoginNameCheck has just set to the stripped number.
                if (preLoginNameCheck()) getSms()
            }
            R.id.login_agreement_btn->{
                // If the start config has not loaded yet, the url extra passed here is null.
                startActivity(Intent(getContext(),PublicH5Activity::class.java).putExtra("url",MyApplication.appStartConfig?.userServiceAgreement).putExtra("title","用户使用协议"))
            }
            R.id.login_agreement_btn2->{
                startActivity(Intent(getContext(),PublicH5Activity::class.java).putExtra("url",MyApplication.appStartConfig?.usePrivatePolicy).putExtra("title","隐私协议"))

            }

        }
    }
    /**
     * Sets up the three inputs: the phone field gets a space filter, a 13-character cap and
     * PhoneTextWatcher; the code field gets CodeTextWatcher; the invitation field gets an
     * 11-character cap. Both clear icons start invisible and then follow whether their field is
     * empty.
     */
    private fun initTextWacher(){
        findViewById<ImageView>(R.id.clear_login_name).visibility=View.INVISIBLE
        findViewById<ImageView>(R.id.login_invitation_code_clear).visibility=View.INVISIBLE
        // A 13-character cap leaves room for two spaces besides the 11 digits that
        // preLoginNameCheck needs once spaces are removed.
        setEditTextInputSpace(findViewById(R.id.login_name_edit), 13)

        findViewById<EditText>(R.id.login_name_edit)
            .addTextChangedListener(object : PhoneTextWatcher(findViewById(R.id.login_name_edit)) {
                override fun afterTextChanged(s: Editable?) {
                    // Runs PhoneTextWatcher's own handling first, then updates the error label and
                    // clear icon.
                    super.afterTextChanged(s)
                    if (s != null) {
                        // Any edit hides the error from the last validation.
                        findViewById<TextView>(R.id.login_name_error).visibility=View.INVISIBLE
                        if (s.toString().isNotEmpty()) {
                            if (findViewById<ImageView>(R.id.clear_login_name).visibility == View.INVISIBLE) {
                                findViewById<ImageView>(R.id.clear_login_name).visibility=View.VISIBLE
                            }
                        } else {
                            if (findViewById<ImageView>(R.id.clear_login_name).visibility == View.VISIBLE) {
                                findViewById<ImageView>(R.id.clear_login_name).visibility=View.INVISIBLE
                            }
                        }

                    } else {
                        findViewById<ImageView>(R.id.clear_login_name).visibility=View.INVISIBLE
                    }
                }
            })
        findViewById<LastInputEditText>(R.id.login_code_edit)
            .addTextChangedListener(object : CodeTextWatcher(findViewById(R.id.login_code_edit)) {
                override fun afterTextChanged(s: Editable?) {
                    super.afterTextChanged(s)
                    if (s != null){
                        findViewById<TextView>(R.id.msg_code_error).visibility=View.INVISIBLE
                    }
                }
            })

        // The 11-character length filter is the only constraint on the invitation code; its spaces
        // are removed only when login reads it.
        findViewById<EditText>(R.id.login_invitation_code_edit).filters = arrayOf(InputFilter.LengthFilter(11))
        findViewById<EditText>(R.id.login_invitation_code_edit)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        findViewById<ImageView>(R.id.login_invitation_code_clear).visibility=View.INVISIBLE
                        if (s.toString().isNotEmpty()) {
                            if (findViewById<ImageView>(R.id.login_invitation_code_clear).visibility == View.INVISIBLE) {
                                findViewById<ImageView>(R.id.login_invitation_code_clear).visibility=View.VISIBLE
                            }
                        } else {
                            if (findViewById<ImageView>(R.id.login_invitation_code_clear).visibility == View.VISIBLE) {
                                findViewById<ImageView>(R.id.login_invitation_code_clear).visibility=View.INVISIBLE
                            }
                        }

                    } else {
                        findViewById<ImageView>(R.id.login_invitation_code_clear).visibility=View.INVISIBLE
                    }
                }

            })
    }

    /**
     * Replaces the field's filters. The lambda returns "" to drop an insert that is exactly one
     * space or one newline and null to accept anything else, so typing " " is dropped but pasting
     * "138 0013" is kept whole. Only login_name_edit also gets the length cap.
     */
    private fun setEditTextInputSpace(editText: EditText, length: Int) {
        val filterList = ArrayList<InputFilter>()
        // The lambda receives source, start, end, dest, dstart and dend; only the inserted source
        // is examined.
        val filter = InputFilter { charSequence, _, _, _, _, _ ->
            if (charSequence == " " || charSequence.toString().contentEquals("\n")) "" else null
        }
        if (editText.id == R.id.login_name_edit) {
            filterList.add(filter)
            filterList.add(InputFilter.LengthFilter(length))
            editText.filters = filterList.toTypedArray()
        } else {
            filterList.add(filter)
            editText.filters = filterList.toTypedArray()
        }

    }
    /**
     * Accepts a number that, after spaces are removed, starts with "1" and has exactly 11
     * characters. For example, "138 0013 8000" becomes "13800138000" and passes, while "238 0013
     * 8000" fails with the wrong-number message. An empty field shows the fill-in prompt instead.
     */
    private fun preLoginNameCheck() :Boolean{
        acc = findViewById<EditText>(R.id.login_name_edit).text.toString()
        if (acc.isEmpty()){
            findViewById<TextView>(R.id.login_name_error).text="请填写手机号码"
            findViewById<TextView>(R.id.login_name_error).visibility=View.VISIBLE
            return false
        }
        val phone=acc.replace(" ","").trim()
        if (phone.startsWith("1")&&phone.length==11){
            acc=phone
            return true
        }
        findViewById<TextView>(R.id.login_name_error).text="手机号有误，请重新输入"
        findViewById<TextView>(R.id.login_name_error).visibility=View.VISIBLE
        return false
    }
    /**
     * The phone is checked first, so the code error appears only once the number is valid; the
     * method stops at the first failure.
     */
    private fun loginCeck() : Boolean{
        if (!preLoginNameCheck()) return false
        if (!preLoginCode()) return false
        return true

    }
    /**
     * The empty test runs on the raw text and the spaces are removed afterwards; there is no check
     * on the code's length or format.
     */
    private fun preLoginCode() : Boolean{
        sms=findViewById<LastInputEditText>(R.id.login_code_edit).text.toString()
        if (sms.isEmpty()){
            findViewById<TextView>(R.id.msg_code_error).text="请输入验证码"
            findViewById<TextView>(R.id.msg_code_error).visibility=View.VISIBLE
            return false
        }
        sms=sms.replace(" ","").trim()
        return true
    }
    /**
     * Disables the code button at once so the request cannot be repeated. The button is enabled
     * again on error, or when the countdown ends.
     */
    private fun getSms() {
        findViewById<TextView>(R.id.login_code_btn).isEnabled=false
        showProgessDialog(false)
        // "LOGIN_REGISTER" is passed as the SMS purpose for this send.
        Api.getSms(acc.replace(" ","").trim(),"LOGIN_REGISTER",object:
            Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("已发送")
                    countdownTimer= Timer()
                    // The first tick comes after 1 s and then every 1 s. Ticks 1 to 60 show 60
                    // down to 1 in gray, and tick 61 (about 61 s in) restores the blue label,
                    // enables the button and cancels the timer.
                    var cd = 60
                    val blueColor= ContextCompat.getColor(getContext(),R.color.c2F78FF)
                    val grayColor=ContextCompat.getColor(getContext(),R.color.gray5)
                    // run executes on the Timer's own thread, so all view access and every change
                    // to cd is posted to the UI thread.
                    countdownTimer?.schedule(object :TimerTask(){
                        override fun run() {
                            runOnUiThread {
                                if (cd>0){
                                    findViewById<TextView>(R.id.login_code_btn).text= Html.fromHtml("<u>获取验证码($cd)</u>")
                                    cd--
                                    findViewById<TextView>(R.id.login_code_btn).setTextColor(grayColor)

                                }else{
                                    findViewById<TextView>(R.id.login_code_btn).isEnabled=true
                                    findViewById<TextView>(R.id.login_code_btn).setTextColor(blueColor)
                                    findViewById<TextView>(R.id.login_code_btn).text= Html.fromHtml("<u>获取验证码</u>")
                                    // Cancels the Timer in countdownTimer, which ends its thread too.
                                    countdownTimer?.cancel()
                                }
                            }
                        }

                    },1000,1000)
                }

            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    findViewById<TextView>(R.id.login_code_btn).isEnabled=true
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }

        })
        // Starts right after the SMS request is sent, without waiting for its result, so the two
        // calls run side by side.
        findUserByPhone()
    }

    /**查询用户信息是否存在*/
    private fun findUserByPhone() {
        // data.data being false means no account exists for the number, so the invitation row is
        // shown; nothing here hides it again.
        Api.findUserByMobile(acc, object : Cback<UserExistEntity> {
            override fun onSuccess(data: UserExistEntity) {
                if (!data.data) {
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.login_invitation_code_ly).visibility =
                            View.VISIBLE
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    /**
     * Shows a dialog and disables the button, then sends phone, code, invitation code (possibly
     * empty) and the WeChat openid and unionid. The dialog stays up through the follow-up chain
     * and is dismissed by its last step or by an error.
     */
    private fun login() {
        showProgessDialog(true)
       findViewById<Button>(R.id.login_btn).isEnabled=false
        val code=findViewById<EditText>(R.id.login_invitation_code_edit).text.toString().replace(" ","")
        Api.accountLogin(acc, sms, code,wXuserInfo.openid,wXuserInfo.unionid, object :
            Cback<LoginTokenEntity> {
            override fun onSuccess(data: LoginTokenEntity) {
                runOnUiThread {
                    findViewById<Button>(R.id.login_btn).isEnabled=true
                    // Continues only when a non-empty token comes back: it saves the token under
                    // "userToken", installs the user and starts the avatar step. Otherwise only
                    // the button is enabled again.
                    if (data.data != null && !data.data.userToken.isNullOrEmpty()) {
                        SPUtils.put(getContext(),"userToken",data.data.userToken!!)
                        CommonUtils.installUser(data.data.userToken!!,getContext())
                        upUrl()
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                    findViewById<Button>(R.id.login_btn).isEnabled=true
                }
            }

        })

        // Sent alongside the login call whatever its outcome; success is only logged and errors
        // are ignored.
        Api.termiReport(MyApplication.defaultAddress, MyApplication.lat,MyApplication.lnt,object :Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity) {
                Log.e("termiReport","上报成功")
            }

            override fun onErr(errCode: String, errorDesc: String) {

            }

        })
    }
    fun upUrl(){
        OkHttpKit.downLoadImgs(getContext(),wXuserInfo.headimgurl!!,object :
            Cback<String> {
            override fun onSuccess(data: String) {
                runOnUiThread {
                    MyOSS.upload(getContext(), Uri.parse("file://$data"),acc,"weixin",object :Cback<String> {
                        override fun onSuccess(data: String) {
                            runOnUiThread {
                                setUserInfo(data)
                            }
                        }

                        override fun onErr(errCode: String, errorDesc: String) {
                            runOnUiThread {
                                dialogCancel()
                            }
                            showErrMsg(errCode,errorDesc)
                        }

                    })
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
               runOnUiThread {
                   dialogCancel()
               }
                showErrMsg(errCode,errorDesc)
            }

        })

    }
    /**
     * Saves the WeChat nickname and the uploaded avatar URL, with null as the first argument. On
     * success it moves on to the profile fetch.
     */
    fun setUserInfo(url: String){
        Api.setUserInfo(null,wXuserInfo.nickname,url,object :Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    updateUerInfo()
                }

            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }

        })
    }
    /**
     * Last step of the chain: dismisses the dialog, starts JPush with the fetched userId and
     * stores the profile in MyApplication.userInfo. It then replaces the portrait and nickName
     * with the WeChat values.
     */
    fun updateUerInfo(){
        Api.getUerInfo(object :Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("微信用户绑定成功！")
                    CommonUtils.initJpush(data.data.userId,getContext())
                    MyApplication.userInfo = data.data
                    MyApplication.userInfo!!.portrait=wXuserInfo.headimgurl
                    MyApplication.userInfo!!.nickName=wXuserInfo.nickname
                    // Outside login mode it sets "refreshBussness" and opens MainActivity; in
                    // login mode it returns RESULT_OK to the caller. Both paths then finish.
                    if (!isLogin){
                        SPUtils.put(getContext(), "refreshBussness", true)
                        startActivity(Intent(getContext(), MainActivity::class.java))
                    }else{
                        setResult(RESULT_OK)
                    }
                    finish()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                }
                showErrMsg(errCode,errorDesc)
            }
        })
    }
    /**
     * The back key is consumed only in login mode, where it reports RESULT_CANCELED; otherwise the
     * default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode==KeyEvent.KEYCODE_BACK&&isLogin){
            setResult(RESULT_CANCELED)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Cancels a countdown that may still be running so its task stops posting view updates after
     * the activity is destroyed.
     */
    override fun onDestroy() {
        countdownTimer?.cancel()
        super.onDestroy()
    }
}
