/*
 * Exposes JsBridge to page scripts under the name "android". It forwards each call to a single
 * listener on the UI thread, passing id, amount and an action name.
 */
package com.dallator.hsuser.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * WebView with JavaScript on; pages call window.android.handleUsePacket(id, amount) and
 * window.android.gotopay(), which reach the listener with the action's name.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class MyWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private var listener: MyWebViewListener? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(JsBridge(), "android")
    }

    fun setListener(listener: MyWebViewListener) {
        this.listener = listener
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun handleUsePacket(id: String, amount: String) {
            // Bridge methods are called on a WebView background thread, so post moves the call
            // onto the view's thread. If no listener is set, the call is dropped.
            post { listener?.onJsCallBack(id, amount, "handleUsePacket") }
        }

        @JavascriptInterface
        fun gotopay() {
            // gotopay carries no data, so id and amount are sent as empty strings.
            post { listener?.onJsCallBack("", "", "gotopay") }
        }
    }

    interface MyWebViewListener {
        fun onJsCallBack(id: String, amount: String, action: String)
    }
}
