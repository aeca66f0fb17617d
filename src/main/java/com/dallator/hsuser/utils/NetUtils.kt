/*
 * Reports whether an active network exists and is connected. Having no active network counts as
 * offline.
 */
package com.dallator.hsuser.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtils {

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
