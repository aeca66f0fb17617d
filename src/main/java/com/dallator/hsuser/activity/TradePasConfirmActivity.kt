/*
 * Confirms a trade password on a second entry. The first password and a code come in as intent
 * extras. Each keypad update reaches response() as the whole current input, which redraws the
 * masked digit slots. When six characters exactly match the first entry, the code requests an RSA
 * modulus and exponent, builds a public key from them and encrypts the confirmed password.
 */
package com.dallator.hsuser.activity

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.bean.RSA
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.RSAUtils
import com.dallator.hsuser.view.PSWView
import kotlinx.android.synthetic.main.activity_trade_pas_confirm.*

/**交易密码确认*/
class TradePasConfirmActivity : BaseActivity(), ResponseListener<String> {
    private lateinit var pswView: PSWView
    private var psw: String? = null
    private var psw2: String? = null
    private var rsa: RSA? = null
    private var code: String? = null
    override fun initViews() {
        setContentView(R.layout.activity_trade_pas_confirm)
        title_tv.text = "交易密码"
        trade_psw_error.visibility = View.INVISIBLE
        pswView = PSWView(this)
        psw_container.addView(pswView.v)

        // Both extras must be present. If either is missing, psw stays null, no six-digit entry
        // can match, and the mismatch message is shown.
        if (intent.hasExtra("psw") && intent.hasExtra("code")) {
            psw = intent.getStringExtra("psw")
            code = intent.getStringExtra("code")
        }
        // Assumes the container gives the keypad RelativeLayout params. The keypad is stretched to
        // full width and pinned to the bottom.
        var params: RelativeLayout.LayoutParams =
            pswView.v.layoutParams as RelativeLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        pswView.v.layoutParams = params
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> {
                finish()
            }
        }
    }

    override fun response(data: String) {
        psw2 = data
        // Every slot is blanked first and then one "*" is drawn per input character, so deleting a
        // digit shrinks the mask. For example, input "123" stars the first three slots and leaves
        // the rest empty. Each child of passwor_ly must be a TextView.
        for (i in 0 until passwor_ly.childCount) {
            (passwor_ly.getChildAt(i) as TextView).text = ""
        }
        for (i in 0 until data.length) {
            (passwor_ly.getChildAt(i) as TextView).text = "*"
        }
        // Shorter input only updates the mask. The comparison is case-sensitive.
        if (psw2!!.length == 6) {
            if (psw2.equals(psw, false)) {
                getRsa()
            } else {
                trade_psw_error.visibility = View.VISIBLE
                trade_psw_error.text = "两次输入密码不一致"
            }

        }


    }

    private fun getRsa() {
        showProgessDialog(false)
        Api.getRsa(object : Cback<RSAEntity> {
            override fun onSuccess(data: RSAEntity) {
                // The key data is kept in a field because commitData reads it, not the callback
                // argument.
                rsa = data.data
                commitData()
            }

            override fun onErr(errCode: String, errorDesc: String) {
                dialogCancel()
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    private fun commitData() {
        // The public key is rebuilt from the server-supplied modulus and exponent before the
        // confirmed input psw2 is encrypted.
        val publicKey = RSAUtils.getPublicKey(rsa!!.modulus, rsa!!.exponent)
        RSAUtils.encrypt(publicKey!!, psw2!!)
    }


}
