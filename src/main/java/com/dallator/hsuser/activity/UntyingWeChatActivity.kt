/*
 * Lets the signed-in user bind or unbind their WeChat account and keeps the app's cached user
 * profile in step with the result. Binding runs a chain of asynchronous calls, each started from
 * the previous one's success callback on the UI thread: WeChat authorization, token exchange,
 * profile fetch, server bind, avatar download and upload, profile update, then a user-info refresh
 * before the screen closes. Unbinding makes one server call and then refreshes the user info.
 * Every failure callback dismisses the progress dialog and shows the error, so the chain stops at
 * the first failed step.
 */
package com.dallator.hsuser.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.WeiXinBeanEntity
import com.dallator.hsuser.entity.bean.WXuserInfo
import com.dallator.hsuser.entity.bean.WeiXinToken
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.Constants
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.MyOSS
import com.dallator.hsuser.view.RoundedImageView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class UntyingWeChatActivity : BaseActivity() {
    private val SETTING_WECHAT_BINDING = 1
    /**
     * Chosen in initViews and onActivityResult from the cached user's isBDweixin flag; the button
     * handler reads it to decide whether confirming unbinds or starts binding.
     */
    private var isBdingWecaht = false //是否绑定微信
    private lateinit var broadcastReceiver: BroadcastReceiver
    private var lbm: LocalBroadcastManager? = null
    /**
     * Set in getWeiXinUserInfo before bindingWeiXin is called; upUrl, setUserInfo and
     * updateUerInfo read it, so they must only run after that assignment.
     */
    internal lateinit var wXuserInfo: WXuserInfo
    private var iwxapi: IWXAPI? = null

    /**
     * The screen has two states keyed on isBDweixin equal to "1": bound shows the cached nickname
     * and portrait with an unbind button, anything else shows a placeholder and a bind button.
     */
    override fun initViews() {
        setContentView(R.layout.activity_untying_we_chat)
        val title_tv = findViewById<TextView>(R.id.title_tv)
        title_tv.text = "绑定微信"
        val user = MyApplication.userInfo
        if (user!!.isBDweixin == "1") {//绑定了微信
            isBdingWecaht = true
            val untying_wechat = findViewById<Button>(R.id.untyning_wechat)
            untying_wechat.text = "解除绑定"
            val user_nicknamen = findViewById<TextView>(R.id.user_nickname)
            user_nicknamen.text = MyApplication.userInfo!!.nickName.toString()
            Glide.with(context).load(MyApplication.userInfo!!.portrait).placeholder(R.mipmap.other_iocn_head).error(R.mipmap.other_iocn_head).into(findViewById<RoundedImageView>(R.id.wechat_img)
            )
        } else {//未绑定微信
            isBdingWecaht = false
            val user_nicknamen = findViewById<TextView>(R.id.user_nickname)
            user_nicknamen.text = "暂未绑定微信"
            val untying_wechat = findViewById<Button>(R.id.untyning_wechat)
            untying_wechat.text = "绑定微信"
            Glide.with(context).load(R.mipmap.wechat).placeholder(R.mipmap.wechat).error(R.mipmap.wechat).into(findViewById<RoundedImageView>(R.id.wechat_img)
            )
            // WeChat setup and the broadcast receiver are created only in the unbound state,
            // because only that state can start the binding flow.
            initWechat()
        }
    }

    private fun initWechat() {
        iwxapi = WXAPIFactory.createWXAPI(context, Constants.WEIXINAPI, true)
        lbm = LocalBroadcastManager.getInstance(context)
        // Registers the app ID with the WeChat SDK; this has to happen before sendReq in
        // wechatPreLogin.
        iwxapi!!.registerApp(Constants.WEIXINAPI)
        // The authorization result comes back as a local broadcast with this action carrying a
        // "code" extra; onReceive hands that code to the token exchange.
        val filter = IntentFilter("ACTION.WX.LOGIN")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val code = intent.getStringExtra("code")
                wechatLoginToken(code!!)
            }
        }
        lbm!!.registerReceiver(broadcastReceiver, filter)
    }

    //登录微信发送登录信息
    private fun wechatLoginToken(code: String) {
        // Exchanges the one-time authorization code for an access token and openid, using the
        // OAuth "authorization_code" grant type.
        Api.WechatLoginToken(Constants.WEIXINAPI, "YOUR_WEIXIN_APP_SECRET", code, "authorization_code", object : Cback<WeiXinToken> {
            override fun onSuccess(data: WeiXinToken) {
                runOnUiThread {
                    // Both values are needed for the profile request, which dereferences them with
                    // !!, so a response lacking either ends the flow by just closing the dialog.
                    if (data.openid != null && data.access_token != null) {
                        //获信息
                        getWeiXinUserInfo(data)
                    } else {
                        dialogCancel()
                    }

                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode, errorDesc)
            }
        })

    }

    //获取微信的用户信息
    internal fun getWeiXinUserInfo(dataToken: WeiXinToken) {
        // Fetches the WeChat profile, which supplies the nickname and headimgurl used later in the
        // chain.
        Api.weixinInfor(dataToken.access_token!!, dataToken.openid!!, object : Cback<WXuserInfo> {
            override fun onSuccess(data: WXuserInfo) {
                runOnUiThread {
                    wXuserInfo = data
                    bindingWeiXin(dataToken)
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    //绑定微信
    internal fun bindingWeiXin(weiXinToken: WeiXinToken) {
        // Tells the server to bind this openid and unionid to the current account; on success the
        // avatar copy step begins.
        Api.WechatLogin(weiXinToken.openid!!, weiXinToken.unionid!!, true, object : Cback<WeiXinBeanEntity> {
            override fun onSuccess(data: WeiXinBeanEntity) {
                runOnUiThread { upUrl() }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }


    /**
     * The back button and the left header area both close the screen; the WeChat button first asks
     * for confirmation in a dialog.
     */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft
            -> finish()

            R.id.untyning_wechat->{
                val testingDialog = TestingDialog()
                testingDialog.setMessage(if (isBdingWecaht) "确认解除微信绑定?" else "确认绑定微信？")
                testingDialog.setCancleButton(true)
                testingDialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        // The progress dialog is shown here and dismissed by whichever callback
                        // later ends the chosen flow, on success or failure.
                        showProgessDialog(true)

                        if (isBdingWecaht)
                            relieveWechat()//解除绑定
                        else
                            wechatPreLogin()
                        // 登录
                    }

                })
                testingDialog.show(fragmentManager, "")
            }
        }

    }

    /*
       * 微信登陆预登录
       * */
    private fun wechatPreLogin() {
        showProgessDialog(true)
        // Without the WeChat client no authorization can happen, so the dialog is closed and the
        // flow stops here.
        if (!iwxapi!!.isWXAppInstalled) {
            dialogCancel()
            showMessage("您还未安装微信客户端")
            return
        }
        val req = SendAuth.Req()
        // The snsapi_userinfo scope asks for profile access, which the later profile fetch depends
        // on; WeChat returns the state value with its response.
        req.scope = "snsapi_userinfo"
        req.state = "hs_user_wx_login"
        // No result comes back from this call; control returns through the local broadcast
        // registered in initWechat.
        iwxapi!!.sendReq(req)
    }

    //解除绑定
    private fun relieveWechat() {
        showProgessDialog(true)
        Api.relieveWechatBinding(object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    // After unbinding, the cached user is refreshed so that other screens see the
                    // new binding flag.
                    initUserInfo()
                    showMessage("微信解绑成功")
                }

            }

            override   fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode,errorDesc)
            }
        })
    }

    //更新用户信息
    internal fun initUserInfo() {

        // Replaces MyApplication.userInfo with the server's current record and then closes the
        // screen.
        Api.getUerInfo(object : Cback<LoginEntity>{
            override fun onSuccess(data: LoginEntity){
                runOnUiThread{
                    dialogCancel()
                    data?.let {
                        MyApplication.userInfo=data.data
                        finish()
                    }
                }
            }

            override  fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode,errorDesc)
            }
        })

    }

    //上传oss
    internal fun upUrl() {
        //从网络下载微信图片(用okhttp）
        OkHttpKit.downLoadImgs(context, wXuserInfo.headimgurl!!, object : Cback<String>
        {
            override fun onSuccess(filePath:String){
                runOnUiThread{
                    //上传头像到oss
                    MyOSS.upload(context, Uri.parse("file://$filePath"), MyApplication.userInfo!!.mobilePhone!!, "weixin", object : Cback<String>{
                        override fun onSuccess(imgUrl: String){
                            runOnUiThread{
                                // imgUrl is the address returned by the upload, and it is what
                                // gets saved to the server profile.
                                setUserInfo(imgUrl)//设置用户头像
                            }
                        }
                        override  fun onErr(errCode: String,errorDesc: String){
                            runOnUiThread{
                                dialogCancel()
                            }
                            showErrMsg(errCode,errorDesc)
                        }
                    })
                }
            }
            override  fun onErr(errCode: String, errorDesc: String){
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode, errorDesc)
            }

        })

    }

    internal fun setUserInfo(url: String) {
        // Saves the WeChat nickname and the uploaded avatar URL to the server profile; the first
        // argument is passed as null.
        Api.setUserInfo(null, wXuserInfo.nickname, url, object : Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity){
                runOnUiThread {
                    updateUerInfo()
                }
            }
            override  fun onErr(errCode: String,errorDesc: String){
                runOnUiThread{
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }
        })

    }

    internal fun updateUerInfo() {
        // Last step of binding: the success message is shown, the cached user is refreshed and the
        // screen closes even if data was null.
        Api.getUerInfo(object : Cback<LoginEntity>{
            override   fun onSuccess(data: LoginEntity){
                runOnUiThread{
                    dialogCancel()
                    showMessage("微信用户绑定成功！")
                    if (data != null) {
                        MyApplication.userInfo=data.data
                        // The cached portrait and nickname are set to the WeChat headimgurl and
                        // nickname, so locally the avatar is the WeChat URL rather than the
                        // uploaded one.
                        MyApplication.userInfo!!.portrait=wXuserInfo.headimgurl
                        MyApplication.userInfo!!.nickName=wXuserInfo.nickname
                    }
                    finish()
                }
            }
            override  fun onErr(errCode: String,errorDesc: String){
                runOnUiThread{
                    dialogCancel()
                }
                showErrMsg(errCode,errorDesc)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return refreshes the view, and only toward the bound state; if the
        // cached user is unbound, the screen keeps its current texts and images.
        if (resultCode == Activity.RESULT_OK) {
            val user = MyApplication.userInfo
            if (user!!.isBDweixin == "1") {//绑定了微信
                isBdingWecaht = true
                val untying_wechat = findViewById<Button>(R.id.untyning_wechat)
                untying_wechat.text = "解除绑定"
                val user_nicknamen = findViewById<TextView>(R.id.user_nickname)
                user_nicknamen.text = MyApplication.userInfo!!.nickName.toString()
                Glide.with(context).load(MyApplication.userInfo!!.portrait).placeholder(R.mipmap.other_iocn_head).error(R.mipmap.other_iocn_head).into(findViewById<RoundedImageView>(R.id.wechat_img)
                )
            }
        }
    }

    override fun onDestroy() {
        // lbm is set only together with the receiver, in initWechat.
        lbm?.unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

}
