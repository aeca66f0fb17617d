/*
 * Reads the stored "userToken" and opens MainActivity at once when there is none. Otherwise it
 * passes the token to CommonUtils.installUser, fetches the user info and stores it in
 * MyApplication.userInfo before opening MainActivity. A failed fetch still opens MainActivity,
 * only without a cached user. This screen does not finish itself and is reachable through the
 * static instance until onDestroy clears it.
 */
package com.dallator.hsuser.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.CommonUtils
import com.st.milaysport.utils.SPUtils

/**
 * Launcher screen: restores the signed-in user from the stored token, then opens MainActivity,
 * which closes this screen.
 */
class WelcomeActivity : BaseActivity() {

    companion object {
        /**
         * Holds the live screen so MainActivity can close it. It is cleared in onDestroy so the
         * finished activity is not kept.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: WelcomeActivity? = null
    }

    override fun initViews() {
        setContentView(R.layout.activity_welcome)
        instance = this
        // Falls back to an empty string when nothing is stored.
        val token = SPUtils.get(context, "userToken", "") as String
        if (token.isEmpty()) {
            openMain()
            return
        }
        CommonUtils.installUser(token, context)
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                runOnUiThread {
                    MyApplication.userInfo = data.data
                    openMain()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                // The error path also moves to the UI thread before opening the next screen.
                runOnUiThread { openMain() }
            }
        })
    }

    private fun openMain() {
        // This screen is not finished here.
        startActivity(Intent(context, MainActivity::class.java))
    }

    override fun clickButton(v: View) {
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
