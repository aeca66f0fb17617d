/*
 * Passes each WeChat payment result, dispatched by handleIntent in onCreate, to the callback
 * stored in OrderPayUtil.wxPayCallback, then closes.
 */
package com.dallator.hsuser.wxapi

import android.app.Activity
import android.os.Bundle
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.utils.OrderPayUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat answers payments here; the answer goes to the payment OrderPayUtil is waiting on.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.iwxapi?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // The callback is taken and cleared first, so it fires at most once per payment and a
        // result with none waiting is dropped.
        val callback = OrderPayUtil.wxPayCallback ?: return
        OrderPayUtil.wxPayCallback = null
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) callback.onSuccess("")
        else callback.onErr(resp.errCode.toString(), resp.errStr ?: "支付未完成")
    }
}
