/*
 * Holds app-wide helpers: building request parameters, keeping the signed-in user's token in both
 * OkHttpKit's shared headers and the preferences, setting the push alias, making a per-install id,
 * looking up package versions, and checking the device by OS level and maker.
 */
package com.dallator.hsuser.utils

import android.content.Context
import android.os.Build
import cn.jpush.android.api.JPushInterface
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.net.OkHttpKit
import com.st.milaysport.utils.SPUtils
import org.json.JSONObject
import java.util.UUID

object CommonUtils {

    /**
     * Flattens a JSONObject into request parameters; JSON null values are left out.
     */
    fun jsonToMap(json: JSONObject): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (key in json.keys()) {
            // isNull covers both missing keys and JSON null, so neither becomes the text "null".
            // Any other value is sent as its toString, so 5 becomes "5".
            if (!json.isNull(key)) map[key] = json.get(key).toString()
        }
        return map
    }

    /**
     * Sends the signed-in user's token with every request from now on.
     */
    fun installUser(token: String, context: Context) {
        // The header and the stored token are set together. uninstallUser undoes both and also
        // clears MyApplication.userInfo.
        OkHttpKit.myHeaders["userToken"] = token
        SPUtils.put(context, "userToken", token)
    }

    fun uninstallUser() {
        OkHttpKit.myHeaders.remove("userToken")
        SPUtils.remove(MyApplication.appContext, "userToken")
        MyApplication.userInfo = null
    }

    /**
     * Ties push messages to the signed-in user.
     */
    fun initJpush(userId: String?, context: Context) {
        // Passes userId exactly as given, null included, with sequence number 1.
        JPushInterface.setAlias(context, 1, userId)
    }

    /**
     * An id made once per installation and kept in the preferences.
     */
    fun getUUID(context: Context): String {
        var uuid = SPUtils.get(context, "uuid", "") as String
        // The first call stores a random UUID. Later calls return that stored value until the
        // preferences are cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            SPUtils.put(context, "uuid", uuid)
        }
        return uuid
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    fun checkIs8(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun checkIsSony8(): Boolean = checkIs8() && "Sony".equals(Build.MANUFACTURER, ignoreCase = true)

    fun isMIUIRom(): Boolean = "Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)

    fun isSmartisanAPI24(): Boolean =
        "smartisan".equals(Build.MANUFACTURER, ignoreCase = true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
