/*
 * Shows the page whose address arrives in the "url" extra inside a MyWebView, with the "title"
 * extra as the header text, and keeps every followed link inside that same view. Script on the
 * page reports actions through mListener, and two of those actions open ConfirmPaymentActivity
 * carrying the shopId and name read here. When a "shopId" extra is present, the right button gets
 * a label and opens IntegralRuleDialog. The back key first steps back through the web history and
 * only then closes the screen.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.IntegralRuleDialog
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.view.MyWebView

class PublicH5Activity: BaseActivity() {
    private var name: String? = null
    private var shopId: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_pubilc_h5)
        findViewById<MyWebView>(R.id.public_webview).setListener(mListener)
        shopId = intent.getStringExtra("shopId")
        name = intent.getStringExtra("title")
        // With no "url" extra nothing is loaded and the view stays blank.
        intent.getStringExtra("url")?.let { findViewById<MyWebView>(R.id.public_webview).loadUrl(it) }
        findViewById<TextView>(R.id.title_tv).text = name
        // The label is set only when shopId is non-null, but the click branch for right_btn does
        // not check shopId.
        shopId?.let { findViewById<TextView>(R.id.right_btn).text = "使用说明" }
        findViewById<MyWebView>(R.id.public_webview).webViewClient = object : WebViewClient(){
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view?.loadUrl(request?.url.toString())
                // true: the link is already loading here, so the web view does not load it again.
                return true
            }

            // Both overloads reload the link in this view and return true so the system browser is
            // not opened; this String overload is the one called below Lollipop.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }
    }

    private val mListener = object : MyWebView.MyWebViewListener{
        override fun onJsCallBack(id: String, amount: String, action: String) {
            // Any other action value is ignored.
            when(action){
                "handleUsePacket" -> {
                    //使用优惠券
                    val pack = AvailableRedPacketEntity.DataBean(id, amount.toDouble())
                    startActivity(Intent(context, ConfirmPaymentActivity::class.java).putExtra("item", pack).putExtra("shopId", this@PublicH5Activity.shopId).putExtra("name", name))
                }
                "gotopay" -> startActivity(Intent(context, ConfirmPaymentActivity::class.java).putExtra("shopId",this@PublicH5Activity.shopId).putExtra("name", name))
                else -> return
            }
        }
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn -> finish()
            R.id.right_btn -> {
                val dialog = IntegralRuleDialog.newInstance("")
                dialog.resp = object : ResponseListener<Boolean>{
                    override fun response(data: Boolean) {

                    }
                }
                dialog.show(fragmentManager, "")
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // While the page has history the key is consumed here, so the activity stays open.
            if (findViewById<MyWebView>(R.id.public_webview).canGoBack()){
                findViewById<MyWebView>(R.id.public_webview).goBack()
                return true
            }
            // finish() runs and the key event is still handed to super.
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
