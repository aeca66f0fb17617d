/*
 * Collects a six-digit trade password twice through a PSWView keypad, showing each entry as
 * asterisks in the TextViews of passwor_ly. Keypad input arrives through response. The first
 * complete entry is kept in psw, and a second entry that matches it calls getRsa. getRsa fetches
 * an RSA public key, commitData encrypts the confirmed password with it and uploads it, and
 * refreshUserInfo then reloads the user info into MyApplication before the activity finishes.
 * Failed uploads or reloads finish with an isSuccess false extra.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.bean.RSA
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.RSAUtils
import com.dallator.hsuser.view.PSWView
import kotlinx.android.synthetic.main.activity_trade_psw.*

class TradePswActivity : BaseActivity(), ResponseListener<String>  {

    override fun initViews() {
        setContentView(R.layout.activity_trade_psw)
        title_tv.text = "设置交易密码"
        pswView = PSWView(this)
        trade_psw_error.visibility = View.INVISIBLE
        psw_container.addView(pswView.v)
        // code is set only when the extra is present, so it stays null otherwise.
        if (intent.hasExtra("code")){
            code = intent.getStringExtra("code")
        }
        // The cast assumes psw_container is a RelativeLayout; the rules pin the keypad full-width
        // to the bottom.
        var lp = pswView.v.layoutParams as RelativeLayout.LayoutParams
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        pswView.v.layoutParams = lp


    }
    override fun clickButton(v: View) {
        when(v.id){
            R.id.rLeft ->{
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    // Each call clears every slot, then stars the first data.length slots, so "123" shows three
    // asterisks.
    override fun response(data: String) {

        trade_psw_error.visibility = View.INVISIBLE
        for (index in 0 until passwor_ly.getChildCount()) {
            (passwor_ly.getChildAt(index) as TextView).text = ""
        }
        for(index in 0 until data.length){
            (passwor_ly.getChildAt(index) as TextView).text = "*"
        }
        if (data.length == 6){
            // First complete entry is stored, the second one must match it
            if (psw == null ){
                psw = data
                // The keypad is reset so the confirmation entry starts empty.
                pswView.clear()
                title_tv.text = "交易密码"
                trade_psw_lable.text = "请再次输入确认"
                trade_psw_error.text = ""
                trade_psw_error.visibility = View.INVISIBLE
                for (index in 0 until passwor_ly.getChildCount()) {
                    (passwor_ly.getChildAt(index) as TextView).text = ""
                }
            }else if (psw?.length == 6){
                // A mismatch leaves psw unchanged, so the next six-digit entry is compared against
                // the first one again.
                psw2 = data
                if (psw2 == psw){
                    getRsa()
                }else{
                    trade_psw_error.visibility = View.VISIBLE
                    trade_psw_error.text = "两次输入密码不一致"
                }
            }
        }
    }
    private var code:String? = null
    private var psw:String? = null
    private var psw2:String? = null
    private lateinit var pswView:PSWView
    private fun getRsa(){
        // The dialog stays up through commitData, and only this error path dismisses it here.
        showProgessDialog(false)
        Api.getRsa(object :Cback<RSAEntity>{
            override fun onSuccess(data: RSAEntity) {
                // rsa must be set before commitData, which reads modulus and exponent with !!.
                rsa = data.data
                commitData()
            }

            override fun onErr(errCode: String, errorDesc: String) {
                dialogCancel()
                runOnUiThread({showErrMsg(errCode,errorDesc)})
            }

        })
    }
    var rsa:RSA? = null
    internal fun commitData(){
        val publicKey = RSAUtils.getPublicKey(rsa!!.modulus, rsa!!.exponent)
        // The confirmed psw2 is what gets encrypted; this local psw shadows the field of the same
        // name.
        var psw = RSAUtils.encrypt(publicKey!!,psw2!!)
        Api.upDateTradePsword(psw!!,object :Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity) {
                // A successful upload is followed by a user info reload before the screen closes.
                runOnUiThread { refreshUserInfo() }
            }
            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode,errorDesc)
                runOnUiThread {
                    // Failure also returns RESULT_OK, so callers can tell it apart only by
                    // isSuccess being false.
                    setResult(RESULT_OK, Intent().putExtra("isSuccess", false))
                    finish()
                }
            }
        })
    }
    internal fun refreshUserInfo() {
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                runOnUiThread({
                    // The reloaded user data is stored globally before the result is set.
                    MyApplication.userInfo = data.data
                    setResult(RESULT_OK)
                    finish()
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode,errorDesc)
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra("isSuccess", false))
                    finish()
                }
            }
        })
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The back key ends the flow with RESULT_OK and no isSuccess extra, the same as
                // rLeft.
                setResult(RESULT_OK)
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
