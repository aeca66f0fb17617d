/*
 * At process start this Application sets up push, the LitePal database, the Baidu map SDK, the
 * WeChat API and Testin analytics. Its companion holds process-wide state: the app context, the
 * WeChat handle, the logged-in user, the start config, the refresh flags and the default city and
 * coordinates. These are plain static vars, so any screen can read or change them.
 */
package com.dallator.hsuser

import android.app.Application

import cn.jpush.android.api.JPushInterface
import cn.testin.analysis.data.TestinDataApi
import cn.testin.analysis.data.TestinDataConfig

import com.baidu.mapapi.SDKInitializer
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.entity.bean.UserInfo
import com.dallator.hsuser.net.Constants
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.litepal.LitePal

class MyApplication : Application() {
    companion object {
        /**
         * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: MyApplication
        /**
         * Null until onCreate creates the instance and registers it with the Constants.WEIXINAPI
         * key.
         */
        var iwxapi: IWXAPI? = null
        //是否需要注销
        var isNeedLogout: Boolean = false
        //是否需要刷新地址
        var isNeedRefreshAddress: Boolean = false
        //是否需要刷新业务数据
        var isNeedRefreshBussinessData: Boolean = false
        var userInfo: UserInfo? = null
        var appStartConfig: AppStartEntity.AppStarInfo?=null
        var defaultCityId: String = "2280"
        var defaultCityName: String = "成都市"
        var defaultAddress: String = "泰达时代中心"

        /**
         * Default coordinates in decimal degrees.
         */
        var lat = 30.663608
        var lnt = 104.072258
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before appContext is set and before any SDK is initialized.
        closeAndroidPDialog();
        appContext = this
        JPushInterface.init(this)
        //初始化litepal
        LitePal.initialize(this)
        // Uses appContext, which is why it comes after the assignment above.
        SDKInitializer.initialize(appContext)
        iwxapi = WXAPIFactory.createWXAPI(appContext, Constants.WEIXINAPI);
        iwxapi?.registerApp(Constants.WEIXINAPI);
        // Crashes, ANRs, screenshots, user steps and shake gestures are collected, but logcat is
        // not; the shake speed passed is 1000 * 10 = 10000.
        TestinDataApi.init(this, "YOUR_TESTIN_APP_KEY", TestinDataConfig()
                .openShake(true)
                .collectCrash(true)
                .collectANR(true)
                .setScreenshot(true)
                .collectLogCat(false)
                .setShakeSpeed(1000 * 10)
                .collectUserSteps(true))
    }

    private fun closeAndroidPDialog() {
        try {
            // This block only loads the class and makes its String constructor accessible; nothing
            // is constructed.
            val aClass = Class.forName("android.content.pm.PackageParser\$Package")
            val declaredConstructor = aClass.getDeclaredConstructor(String::class.java)
            declaredConstructor.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A separate try means a failure in the first block does not stop this one; both only
        // print the exception.
        try {
            val cls = Class.forName("android.app.ActivityThread")
            val declaredMethod = cls.getDeclaredMethod("currentActivityThread")
            declaredMethod.isAccessible = true
            val activityThread = declaredMethod.invoke(null)
            val mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown")
            mHiddenApiWarningShown.isAccessible = true
            // Marks the hidden API warning as already shown on the current ActivityThread, so the
            // framework treats that warning dialog as displayed.
            mHiddenApiWarningShown.setBoolean(activityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
