/*
 * Shows the feedback screen with a customer service phone number and a WeChat ID taken from the
 * shared app start config, and fetches that config through Api when either value is missing. Taps
 * on the phone rows open a confirm dialog. Confirming either dials at once or, on Android 6.0 and
 * later, first asks for CALL_PHONE. When it asks, the chosen number is kept in callPhone until
 * onRequestPermissionsResult dials it. The WeChat row copies the ID to the clipboard after a
 * confirm. Feedback text is checked for length before the screen closes.
 */
package com.dallator.hsuser.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import kotlinx.android.synthetic.main.activity_user_feedback.*

/**
 *
 * 用户反馈
 */
class UserFeedbackActivity : BaseActivity(){
    // Request code that onRequestPermissionsResult matches to know the result is for the call
    // permission.
    private val MY_PERMISSIONS_REQUEST_CALL_PHONE = 1
    // Customer service number from the config; it stays empty until initPhone runs, and the
    // contact button relies on that to do nothing.
    private var phoneNum = ""
    // complaint hotline
    private var complaintPhone = "01012345678"
    // the number chosen when the call permission was asked for
    private var callPhone = ""
    private var weixin = ""
    override fun initViews() {
        setContentView(R.layout.activity_user_feedback)
        title_tv.text = "用户反馈"
        // Both kefu400 and kefuWeiXin must be non-empty in the cached config; if either is null or
        // blank, the whole config is fetched again.
        if(MyApplication.appStartConfig != null && !MyApplication.appStartConfig?.kefu400.isNullOrEmpty() && !MyApplication.appStartConfig?.kefuWeiXin.isNullOrEmpty()){
            initPhone()
        }else{
            getAppStartCongif()
        }
    }

    fun initPhone(){
        // A null config or field becomes an empty string, so the length checks below never see
        // null.
        phoneNum = MyApplication.appStartConfig?.kefu400 ?: ""
        weixin = MyApplication.appStartConfig?.kefuWeiXin ?: ""
        // The display splits the number 3-4-rest, so a number shorter than 7 characters is left
        // unshown; "4001234567" shows as "400-1234-567".
        if (phoneNum.length >= 7)
            customer_service_phone.text = "${phoneNum.substring(0,3)}-${phoneNum.substring(3,7)}-${phoneNum.substring(7)}"
        // The WeChat text is set even when empty; the copy dialog later reads this view, not the
        // weixin field.
        company_wechat.text = weixin
    }

    private fun getAppStartCongif(){
        // The view updates run inside runOnUiThread, so they happen on the UI thread whatever
        // thread the callback uses. The fetched data is stored globally, so a later visit with
        // complete values skips this request.
        Api.getAppStatData(object :Cback<AppStartEntity>{
            override fun onSuccess(data: AppStartEntity) {
                runOnUiThread {
                    data.let {
                        MyApplication.appStartConfig = data.data
                        initPhone()
                    }
                }
            }
            // On failure phoneNum stays empty, so the contact button keeps returning early.
            override fun onErr(errCode: String, errorDesc: String)  { showErrMsg(errCode,errorDesc)}
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.complant_phone -> {
                val dialog = TestingDialog()
                // The number shown is reformatted each time from complaintPhone, the number dialled.
                dialog.setMessage("拨打电话:  ${complaintPhone.substring(0,3)}-${complaintPhone.substring(3,7)}-${complaintPhone.substring(7)} ?")
                dialog.setButtonText("取消", "确定")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        // CALL_PHONE is a runtime permission from API 23 (M). Below that it is
                        // granted at install, so the number is dialled directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            checkCallPermissions(complaintPhone)
                        else
                            callMerchant(complaintPhone)
                    }
                })
                dialog.show(fragmentManager, "")
            }
            R.id.contact_customer_service -> {
                // Until the config has brought a number there is nothing to show or dial.
                if (phoneNum.length < 7) return
                val dialog = TestingDialog()
                dialog.setMessage("拨打电话:  ${phoneNum.substring(0,3)}-${phoneNum.substring(3,7)}-${phoneNum.substring(7)} ?")
                dialog.setButtonText("取消", "确定")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            checkCallPermissions(phoneNum)
                        else
                            callMerchant(phoneNum)
                    }
                })
                dialog.show(fragmentManager, "")
            }
            R.id.feedback_commit -> {
                // Empty text shows "请输入反馈内容". Text of 1 to 14 characters shows the minimum-length
                // message, for example 10 characters. Text of 15 or more shows success and closes
                // the screen.
                if (user_feedback_edit.text.toString().isNotEmpty()) {
                    if (user_feedback_edit.text.length >= 15) {
                        showMessage("提交成功")
                        finish()
                    } else {
                        showMessage("至少输入十五个字符！")
                    }
                } else {
                    showMessage("请输入反馈内容")
                }
            }
            R.id.feedback_content -> {
                // The field is made focusable before requestFocus, so the focus request and the
                // soft keyboard can take effect.
                user_feedback_edit.isFocusable = true
                user_feedback_edit.isFocusableInTouchMode = true
                user_feedback_edit.requestFocus()
                val imm = user_feedback_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(user_feedback_edit, 0)
            }
            R.id.wx_layout -> {
                val dialog = TestingDialog()
                dialog.setMessage("确定复制公众微信号?")
                dialog.setButtonText("取消", "复制")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        // With no WeChat ID shown, confirming the dialog does nothing.
                        if (TextUtils.isEmpty(company_wechat.text)) {
                            return
                        } else {
                            val clipboard  = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setText(company_wechat.text)
                            showMessage("已复制到粘贴板")
                        }
                    }
                })
                dialog.show(fragmentManager, "")
            }
        }
    }

    private fun checkCallPermissions(phone: String) {
        // The result callback receives no phone number, so the number is saved here before the
        // system prompt is shown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            callPhone = phone
            ActivityCompat.requestPermissions((context as Activity), arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_REQUEST_CALL_PHONE)
        } else {
            callMerchant(phone)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The number chosen before the prompt is dialled. Whether or not the user granted it,
            // callMerchant checks the permission again and does nothing if it is still missing.
            MY_PERMISSIONS_REQUEST_CALL_PHONE -> callMerchant(callPhone)
            else -> {
            }
        }
    }

    private fun callMerchant(phone: String) {
        val intent = Intent(Intent.ACTION_CALL);
        // ACTION_CALL places the call itself instead of opening the dialer with the number filled
        // in.
        intent.data = Uri.parse("tel:" + phone)
        // The permission is checked again here because this method is also reached after the
        // prompt, including when the user denied it. A denial returns without a message.
        val denied = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
        if (denied) {
            return
        }
        startActivity(intent)
    }
}
