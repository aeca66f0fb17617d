// Stand-in for the JPush push SDK (not served by any registry): keeps what the app hands it.
// Messages reach the app's MyReceiver as the broadcasts the real SDK sends.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    var isInitialized = false
        private set
    var alias: String? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        isInitialized = true
    }

    /**
     * Ties this device to a user; the push server then addresses messages to the alias.
     */
    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String?) {
        // The alias is only stored here, whereas JPush registers it with its server.
        this.alias = alias
    }
}
