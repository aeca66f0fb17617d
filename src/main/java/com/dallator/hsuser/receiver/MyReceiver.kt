/*
 * Handles JPush broadcasts by their action: registration, plain notification, rich-push and
 * connection events are only logged, while a tapped notification may open MainActivity with the
 * push extras. A custom message whose JSON "title" equals this device's UUID forces a logout.
 * Logout calls CommonUtils.uninstallUser and then either opens LoginActivity at once, when this
 * app's package owns the top task, or only sets MyApplication.isNeedLogout.
 */
package com.dallator.hsuser.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.utils.CommonUtils

import org.json.JSONException
import org.json.JSONObject

class MyReceiver : BroadcastReceiver() {

    val TAG = "JPUSH"

    override fun onReceive(context: Context?, intent: Intent?) {
        // Every branch below reads the action or the extras, so a null intent ends the call here.
        if (intent == null) return
        val bundle = intent.extras
        if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
            // The !! throws if a registration broadcast arrives without the ID extra.
            val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")!!
            Log.d(TAG, "[MyReceiver] 接收Registration Id : $regId")

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.EXTRA")!!)

            // The same EXTRA string that was just logged is parsed as JSON there.
            processCustomMessage(context, bundle)

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知")
            // getInt gives 0 when the extra is absent.
            val notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: $notifactionId")

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
            val alert = bundle.getString("cn.jpush.android.ALERT")!!
            var openIntent: Intent? = null
            if (alert.startsWith("") && alert.endsWith("")) {
                // 自定义打开动作
                openIntent = Intent(context, MainActivity::class.java).putExtras(bundle)
            }
            // Without an open target the tap has no further effect.
            if (openIntent == null) {
                return
            }

            // NEW_TASK is required because a receiver's Context is not an Activity; CLEAR_TOP
            // removes activities above an existing MainActivity so that it comes to the front.
            openIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

            context!!.startActivity(openIntent)

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA")!!)

        } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
            // Defaults to false when the extra is missing.
            val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
            Log.w(TAG, "[MyReceiver]" + intent.action + " connected state change to " + connected)
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.action!!)
        }
    }

    /**
     * Logs out only when the JSON has a "title" equal to CommonUtils.getUUID(context). For
     * example, EXTRA {"title":"A"} with device UUID "A" logs out, while title "B" or no title key
     * does nothing. A JSONException from a malformed payload is caught and printed.
     */
    private fun processCustomMessage(context: Context?, bundle: Bundle) {

        try {
            val json = bundle.getString("cn.jpush.android.EXTRA")
            val jsonObject = JSONObject(json)
            if (jsonObject.has("title")) {
                val title = jsonObject.getString("title")
                if (context == null)
                    return
                val uuid = CommonUtils.getUUID(context)
                if (uuid == title) {
                    logout(context)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun logout(context: Context) {
        // With no logged-in user there is nothing to clear or redirect.
        if (MyApplication.userInfo == null)
            return

        CommonUtils.uninstallUser()

        // When the app is in front, CLEAR_TASK drops its back stack and LoginActivity receives
        // isForceLogout=true. Otherwise only the flag is recorded.
        if (isRunningForeground(context)) {
            context.startActivity(Intent(context, LoginActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("isForceLogout", true))
        } else {
            MyApplication.isNeedLogout = true
        }
    }

    /**
     * Returns true only when the package of the most recent task's top activity equals this app's
     * package.
     */
    private fun isRunningForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTasks = activityManager.getRunningTasks(1)
        val topActivity = runningTasks[0].topActivity
        val currentPackageName = topActivity!!.packageName
        return if (currentPackageName != null && currentPackageName == context.packageName) true else false

    }

}
