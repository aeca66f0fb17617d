/*
 * Shows the screen for changing the bound phone number, through either a customer-service call or
 * a verification-code flow. The service number comes from MyApplication.appStartConfig; if that
 * config or one of its contact fields is missing, getAppStartCongif fetches it through Api and
 * stores it before initPhone copies kefu400 into phoneNum. Tapping the service option opens a
 * confirm dialog. From Android M on, the call then goes through a runtime CALL_PHONE permission
 * request before callMerchant places it.
 */
package com.dallator.hsuser.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api

class ModifyBindingPhoneActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_modify_binding_phone)
        val mTitleView = findViewById<TextView>(R.id.title_tv)
        mTitleView.text = "修改绑定手机"

        // Both kefu400 and kefuWeiXin must be non-empty to skip the fetch, although only kefu400
        // is used here.
        if (MyApplication.appStartConfig != null &&
                !MyApplication.appStartConfig?.kefu400.isNullOrEmpty() &&
                !MyApplication.appStartConfig?.kefuWeiXin.isNullOrEmpty()) {
            initPhone()
        } else {
            getAppStartCongif()
        }
    }
    /**
     * Null until initPhone runs; while it is null or empty, the customer-service button does
     * nothing.
     */
    private var phoneNum:String? = null
    internal fun initPhone(){
        phoneNum = MyApplication.appStartConfig?.kefu400
    }

    /**
     * 获取配置
     */
    private fun getAppStartCongif(){
        // On success the shared config and phoneNum are written on the UI thread; errors go
        // straight to showErrMsg without a retry.
        Api.getAppStatData(object : Cback<AppStartEntity> {
            override fun onSuccess(data: AppStartEntity) {
                runOnUiThread{
                    if (data != null) {
                        //保存数据
                        MyApplication.appStartConfig = data.data
                        initPhone()
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.rLeft -> finish()
            R.id.modify_phone_by_customer_service -> {
                if (!phoneNum.isNullOrEmpty()){
                    val dialog = TestingDialog()
                    // Splits the number as 3-4-rest, e.g. 4001234567 is shown as 400-1234-567.
                    dialog.setMessage("拨打电话: ${phoneNum?.substring(0,3)}-${phoneNum?.substring(3,7)}-${phoneNum?.substring(7)} ?")
                    dialog.setButtonText("取消", "确定")
                    dialog.setCancleButton(true)
                    dialog.setListener(object : TestingDialog.DialogListener {
                        override fun click() {
                            // Before M, CALL_PHONE is granted at install time, so the call is
                            // placed directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                checkCallPermissions(phoneNum)
                            } else {
                                callMerchant(phoneNum)
                            }
                        }
                    })
                    dialog.show(fragmentManager, "")
                }
            }
            R.id.modify_user_phone -> {
                val intent = Intent(getContext(), VerifyCodeActivity::class.java).putExtra("type", "phone")
                startActivity(intent)
            }
        }
    }

    /**
     * Request code that links requestPermissions to its branch in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST_CALL_PHONE = 1
    /**
     * Without the permission this only asks for it, and the call happens later in
     * onRequestPermissionsResult; with it, the call is placed at once.
     */
    private fun checkCallPermissions(phone: String?) {
//检查权限状态
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
//如果没有授予该权限，就去提示用户请求
            ActivityCompat.requestPermissions(getContext() as Activity, arrayOf(Manifest.permission.CALL_PHONE),
                    MY_PERMISSIONS_REQUEST_CALL_PHONE)
        } else {
//说明已经获取到拨打电话权限了
            callMerchant(phone)
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Runs for every result with this code, denials included; callMerchant's own
            // permission check then returns without calling.
            MY_PERMISSIONS_REQUEST_CALL_PHONE -> callMerchant(phoneNum)
        }
    }

    /**
     * Does nothing for a null or empty number, such as before the config has loaded.
     */
    private fun callMerchant(phone: String?) {
        if (!phone.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_CALL)
            val data = Uri.parse("tel:" + phone!!)
            intent.data = data
            // ACTION_CALL requires CALL_PHONE, so without the grant the method returns silently
            // instead of starting the call.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            startActivity(intent)
        }
    }
}
