/*
 * Runs the settings screen. Each time it resumes, it shows the cache size and reloads the user
 * profile to fill the trade-password and WeChat-binding status labels. clickButton routes taps by
 * view id: some open other screens, while logout and cache clearing first show a TestingDialog
 * whose listener does the real work. The profile-load and cache callbacks switch to the UI thread
 * before touching views and dismiss the progress dialog on both success and error.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.CacheManager
import com.dallator.hsuser.utils.CommonUtils
import com.st.milaysport.utils.SPUtils
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_setting)
        title_tv.text = "设置"
    }

    // Both steps run in onResume rather than initViews, so the labels update when the user comes
    // back from the password, binding or profile screens.
    override fun onResume() {
        super.onResume()
        cache_size.text = CacheManager.getCacheSize(context)
        initUserInfo()
    }

    private fun initUserInfo() {
        showProgessDialog(true)
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                runOnUiThread {
                    dialogCancel()
                    if (data.data != null) {
                        // userInfo is replaced globally before the labels read it back with !!; a
                        // response without data leaves the signed-in user and the labels as they
                        // were.
                        MyApplication.userInfo = data.data
                        // Only the exact string "0" picks the not-set text; any other value,
                        // including null, shows the set text. The WeChat label below follows the
                        // same rule.
                        trade_psw_status.text =
                            if (MyApplication.userInfo!!.isSettingJYpwd == "0") "未设置" else "已设置"
                        weixin_binding_status.text =
                            if (MyApplication.userInfo!!.isBDweixin == "0") "未绑定" else "已绑定"
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { dialogCancel() }
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    // Ids not matched below are ignored. back_btn and rLeft both just close the screen.
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> {
                finish()
            }
            R.id.login_out_btn -> {
                // A new dialog is built on every tap, and logout is reached only through its
                // listener's click callback, so dismissing the dialog another way leaves the
                // session alone.
                val dialog = TestingDialog()
                dialog.setMessage("确认退出登录?")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        logout()
                    }
                })
                dialog.show(fragmentManager, "")
            }
            R.id.phone_binding -> {
                startActivity(Intent(context, ModifyBindingPhoneActivity::class.java))
            }

            R.id.clear_cache -> {
                val dialog = TestingDialog()
                dialog.setMessage("确定清楚缓存吗?")
                dialog.setButtonText("取消", "确定")
                dialog.setCancleButton(true)
                dialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        showProgessDialog(false)
                        // Clearing runs asynchronously and reports through a Cback. On success the
                        // size label is blanked instead of being measured again, and the next
                        // onResume measures it afresh.
                        CacheManager.cleanCache(context, object : Cback<String> {
                            override fun onSuccess(data: String) {
                                runOnUiThread {
                                    dialogCancel()
                                    showMessage("已清除缓存")
                                    cache_size.text=""
                                }
                            }

                            override fun onErr(errCode: String, errorDesc: String) {
                                runOnUiThread {
                                    dialogCancel()
                                    showErrMsg(errCode, errorDesc)
                                }
                            }

                        })
                    }
                })
                dialog.show(fragmentManager, "")
            }
            R.id.psw_setting -> {
                // The "psw" type extra tells VerifyCodeActivity which flow it is verifying for.
                startActivity(Intent(context, VerifyCodeActivity::class.java)
                    .putExtra("type", "psw"))
            }
            R.id.weixin_binding -> {//微信绑定
               startActivity(Intent(context,UntyingWeChatActivity::class.java))
            }
            R.id.personal_data -> {//个人资料
                startActivity(Intent(context,PersonalDataActivity::class.java))
            }
        }

    }

    // The server is sent the device UUID. Local sign-out happens only on success: the stored user
    // is cleared, the refreshBussness preference is reset to false, LoginActivity is started and
    // this screen finishes. On error the user stays signed in locally and only the message is
    // shown.
    private fun logout() {
        Api.logout(CommonUtils.getUUID(context), object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    CommonUtils.uninstallUser()
                    SPUtils.put(context, "refreshBussness", false)
                    startActivity(
                        Intent(context, LoginActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }

        })
    }


}
