/*
 * Shows the about screen, with the app version and the support phone and WeChat id taken from the
 * shared start config in MyApplication; that config is fetched through Api when either contact
 * field is missing. clickButton sends taps to the feedback, agreement and company pages, to a
 * version check, to a clipboard copy, or to a confirm dialog that dials a number. On Android 6.0
 * and later, dialling goes through checkCallPermissions, then through onRequestPermissionsResult
 * when a prompt is needed, and finally through callMerchant. callPhone carries the chosen number
 * across the prompt.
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
import android.util.Log
import android.view.View
import android.widget.Toast

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.Response
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.update.UpdateManager
import com.dallator.hsuser.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity() {

    // Support line from the start config, set only by initPhone; it stays null until the config is
    // loaded, and callMerchant ignores a null number.
    private var phoneNum: String? = null

    /**
     * 拨打电话权限回调码
     */
    private val MY_PERMISSIONS_REQUEST_CALL_PHONE = 1

    // Fixed complaint line, shown with the same 3-4-rest grouping as phoneNum.
    private var complaintPhone = "02855501234"

    // the number chosen when the call permission was asked for
    private var callPhone: String? = null

    // Shown in company_wechat; the clipboard copy reads the view's text, not this field.
    private var weixin = ""

    override fun initViews() {
        setContentView(R.layout.activity_about_us)
        title_tv.text = "关于我们"
        version_code.text = "花生贝V${CommonUtils.getVersionName(context)}"
        // The cached config is used only when both kefu400 and kefuWeiXin are non-empty; otherwise
        // it is fetched again, and initPhone runs from the success callback instead.
        if (MyApplication.appStartConfig != null && !MyApplication.appStartConfig?.kefu400.isNullOrEmpty() && !MyApplication.appStartConfig?.kefuWeiXin.isNullOrEmpty()) {
            initPhone()
        } else {
            getAppStartCongif()
        }
    }

    // Fills the contact views from MyApplication.appStartConfig, so it must run after that config
    // is set. The number is split as the first 3 characters, the next 4, then the rest, which
    // needs at least seven characters: 40012345678 becomes 400-1234-5678.
    internal fun initPhone() {
        phoneNum = MyApplication.appStartConfig?.kefu400
        // A config without a WeChat id leaves the field empty.
        weixin = MyApplication.appStartConfig?.kefuWeiXin ?: ""
        customer_service_phone.text = phoneNum?.substring(0, 3) + "-" +phoneNum?.substring(3, 7) +"-"+ phoneNum?.substring(7)
        company_wechat.text = weixin
    }

    /**
     * 获取app启动公共接口信息
     */
    private fun getAppStartCongif() {
        // The store and the view update are posted with runOnUiThread so that initPhone touches
        // views on the UI thread, whichever thread calls onSuccess; on error only a message is
        // shown and the contact views stay unset.
        Api.getAppStatData(object : Cback<AppStartEntity> {
            override fun onSuccess(data: AppStartEntity) {
                runOnUiThread(Runnable { if (data != null) {
                    // Replaces the shared config that every screen reading
                    // MyApplication.appStartConfig sees, not only this one.
                    MyApplication.appStartConfig = data.data
                    initPhone()
                } })
            }
            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> finish() // 点击返回
            R.id.user_feedback -> startActivity(Intent(context, UserFeedbackActivity::class.java)) //用户反馈
            R.id.check_update_version -> { // 检查版本更新
                // The installed versionCode is compared with the config's version string parsed as
                // an integer. For example, installed 12 against "12" shows the up-to-date toast
                // and stops, while "13", an empty value or a missing config falls through to
                // checkVersionCode.
                val currentCode: Int = CommonUtils.getVersionCode(context)
                //获取app启动页信息
                if (!MyApplication.appStartConfig?.version.isNullOrEmpty() && currentCode == Integer.parseInt(MyApplication.appStartConfig?.version!!)) {
                    Toast.makeText(context, "很赞！已是最新版本", Toast.LENGTH_SHORT).show()
                    return
                }
                checkVersionCode()
            }
            R.id.contact_customer_service -> {
                // Only the confirm button's click() dials. Below Android 6.0, CALL_PHONE is
                // granted at install, so the number is called directly.
                val dialog = TestingDialog()
                dialog.setMessage("拨打电话:  "+phoneNum?.substring(0, 3)+"-"+phoneNum?.substring(3, 7)+"-"+phoneNum?.substring(7)+" ?")
                dialog.setButtonText("取消", "确定")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
                            checkCallPermissions(phoneNum)
                        } else {
                            callMerchant(phoneNum)
                        }
                    }
                })
                dialog.show(fragmentManager, "")
            } //联系花生客服人员
            // Same flow as the customer-service entry but with the fixed complaintPhone, so it
            // works even before the start config is loaded.
            R.id.complant_phone -> {
                val dialog = TestingDialog()
                dialog.setMessage("拨打电话:  "+complaintPhone.substring(0, 3)+"-"+complaintPhone.substring(3, 7)+"-"+complaintPhone.substring(7)+" ?")
                dialog.setButtonText("取消", "确定")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
                            checkCallPermissions(complaintPhone)
                        } else {
                            callMerchant(complaintPhone)
                        }
                    }
                })
                dialog.show(fragmentManager, "")
            } //举报投诉电话
            R.id.user_use_private_agreement -> startActivity(Intent(context, AppAgreementActivity::class.java)) //用户协议及隐私政策
            R.id.company_about -> {
                // Opens the page at the config's aboutHsb in PublicH5Activity; with no config
                // loaded, the url extra is null.
                startActivity(Intent(context, PublicH5Activity::class.java).putExtra("url", MyApplication.appStartConfig?.aboutHsb).putExtra("title", "公司介绍"))
            } //公司介绍
            R.id.wx_layout -> {
                val dialog = TestingDialog()
                dialog.setMessage("确定复制公众微信号?")
                dialog.setButtonText("取消", "复制")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        // Copies what the view shows, so nothing is copied until initPhone has
                        // filled it.
                        if (TextUtils.isEmpty(company_wechat.text)) {
                            return
                        }
                        //获取剪贴板管理器：
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // 将文本内容放到系统剪贴板里。
                        clipboard.text = company_wechat.text
                        showMessage("已复制到粘贴板")
                    }
                })
                dialog.show(fragmentManager, "")
            }
        }
    }

    /**
     * 检查APP版本更新
     */
    private fun checkVersionCode() {
        // UpdateManager performs the update check; the result string it returns is only logged.
        UpdateManager(context, object : Response {
            override fun response(result: String) {
                Log.e("result", result)
            }
        }).checkUpdate()
    }

    /**
     * 动态申请权限 -- 拨打电话权限
     */
    private fun checkCallPermissions(phone: String?) {
        // When CALL_PHONE is not yet granted, the number is stored in callPhone before the
        // request, because the permission callback receives no number.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            callPhone = phone
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_REQUEST_CALL_PHONE)
        } else {
            callMerchant(phone)
        }
    }

    /**
     * 权限回调
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            // The number chosen before the prompt is dialled. callMerchant checks the permission
            // again, so a denial does nothing.
            callMerchant(callPhone)
        }
    }

    /**
     * 调用商家电话
     */
    private fun callMerchant(phone: String?) {
        // Builds an ACTION_CALL intent with a tel: URI; a null or empty number, or a missing
        // CALL_PHONE permission, returns without starting anything.
        if (!phone.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.setData(Uri.parse("tel:" + phone))
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            startActivity(intent)
        }
    }
}
