/*
 * Lists the user service agreement and the privacy policy, each opened in PublicH5Activity with
 * its URL from MyApplication.appStartConfig. initViews starts a refresh of that shared config when
 * it is missing or lacks either URL. The refresh only stores the result and updates no view, so
 * each button reads whatever config is present when it is tapped.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import kotlinx.android.synthetic.main.activity_app_agreement.*

class AppAgreementActivity : BaseActivity() {

    override fun initViews() {
        setContentView(R.layout.activity_app_agreement)
        title_tv.text = "用户使用及隐私协议"
        if (MyApplication.appStartConfig == null || MyApplication.appStartConfig?.userServiceAgreement.isNullOrEmpty() || MyApplication.appStartConfig?.usePrivatePolicy.isNullOrEmpty()) {
            getAppStartCongif()
        }
    }

    /**
     * 获取app启动公共接口信息
     */
    private fun getAppStartCongif() {
        // On success the new config is stored on the UI thread. Until then, taps pass the previous
        // config's URL, or null if no config was loaded; on error only a message is shown.
        Api.getAppStatData(object : Cback<AppStartEntity> {
            override fun onSuccess(data: AppStartEntity) {
                runOnUiThread(Runnable { if (data != null) {
                    MyApplication.appStartConfig = data.data
                } })
            }
            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> finish() // 点击返回
            R.id.register_agreement -> { // 注册协议
                // A URL that is still null or empty here is passed on to PublicH5Activity
                // unchanged.
                startActivity(Intent(context, PublicH5Activity::class.java).putExtra("url", MyApplication.appStartConfig?.userServiceAgreement).putExtra("title", "用户使用协议"))
            }
            R.id.private_agreement -> { // 隐私协议
                startActivity(Intent(context, PublicH5Activity::class.java).putExtra("url", MyApplication.appStartConfig?.usePrivatePolicy).putExtra("title", "隐私协议"))
            }
        }
    }
}
