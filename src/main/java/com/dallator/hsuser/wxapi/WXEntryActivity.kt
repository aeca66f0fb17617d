/*
 * Receives WeChat SDK callbacks through the application's IWXAPI: each incoming intent is handed
 * to handleIntent with this activity as the handler, then the activity closes at once. Only a
 * successful SendAuth response is acted on, passing its code through a local broadcast to
 * whichever screen listens.
 */
package com.dallator.hsuser.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.dallator.hsuser.MyApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat answers sign-in and share requests here; a granted sign-in goes out as the
 * "ACTION.WX.LOGIN" broadcast with its code.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.iwxapi?.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        MyApplication.iwxapi?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Failed or cancelled sign-ins and any other response type send nothing.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION.WX.LOGIN").putExtra("code", resp.code))
        }
    }
}
