/*
 * Runs the points-gifting screen: the sender types a recipient phone number and a points amount,
 * sees the fee and total, and confirms. On open it asks the server for the rate config. The
 * config's ratio drives the fee shown as the amount changes, and its min and max bound the amount
 * on confirm. Typing an 11-digit number that starts with 1 triggers a name lookup, which fills the
 * recipient line and sets or clears the bad-account flag. Confirm runs the phone check, the amount
 * check, that flag and a balance check in that order, then hands the details to password
 * verification or offers to set a trade password first.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.IntegralTransferUserEntity
import com.dallator.hsuser.entity.TansferRateEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat

class PresentationOfIntegralActivity : BaseActivity() {



    /**
     * Cleaned recipient phone, written by both phone checks, read by the lookup, the self-gift
     * check and the confirm extras.
     */
    private var acc :String? = null
    private var name :String? = null
    /**
     * The total charged to the sender (fee plus gifted points); the amount watcher sets it, and
     * confirm reads it.
     */
    private var amount :String? = null
    /**
     * Rounded fee text, set by the amount watcher and passed on confirm.
     */
    private var FeeAmount :String? = null
    /**
     * Gifted points as typed, passed on confirm as getAmount.
     */
    private var getAmount :String? = null

    /**
     * Set true when the lookup errors and false only when it returns a non-empty name; confirm
     * refuses while it is true.
     */
    private var isErrorAcount = false

    /**
     * BigDecimal.valueOf takes each operand's shortest decimal form, so 100 x 0.07 is exactly 7 and
     * the fee is not pushed up to the next point by binary error.
     */
    private fun mul(d1: Double, d2: Double): Double {
        val b1 = BigDecimal.valueOf(d1)
        val b2 = BigDecimal.valueOf(d2)
        return b1.multiply(b2).toDouble()
    }

    override fun initViews() {
        setContentView(R.layout.activity_presentation_of_integral)
        val tvTitle: TextView = findViewById(R.id.title_tv)
        tvTitle.text = "积分赠送"
        getChargeFeeConfig()

        val userAcount :EditText = findViewById(R.id.presentation_user_account)
        userAcount.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // verifyPhone runs only at length 11 and stores the cleaned number into acc before
                // the lookup reads it. When the number does not start with 1 (or has spaces
                // inside), it shows the error message instead.
                if(s != null && s.isNotEmpty() && s.toString().trim().length == 11 && verifyPhone(s.toString())){
                    findGiveToUser(acc!!)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val amountEdit :EditText = findViewById(R.id.presentation_integral_amount)
        amountEdit.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if(s != null && s.isNotEmpty()){
                    val points = s.toString().replace("^(0+)","")
                    getAmount = points
                    var fee: Double? = null
                    if(!integralTxFeeRatio_per.isNullOrEmpty()){
                        // The fee is points times the ratio, for example 250 points at 0.03 gives
                        // 7.5 before rounding.
                        fee = mul(points.toDouble(),integralTxFeeRatio_per!!.toDouble())
                    }
                    // The service fee is rounded up to a whole point; before the rate has loaded
                    // nothing is computed.
                    val chargeFee = Math.ceil(fee ?: return)

                    // df prints no decimals, so 7.5 ceiled to 8 shows as "8".
                    FeeAmount =  df.format(chargeFee)
                    if(!FeeAmount.isNullOrEmpty()){
                        findViewById<TextView>(R.id.service_charge).text = FeeAmount
                    }
                    // The total adds the fee to the gifted points, 8 + 250 giving "258"; confirm
                    // checks this figure against the balance.
                    amount = df.format(chargeFee+points.toDouble())
                    findViewById<TextView>(R.id.presentation_amount).text =
                        Html.fromHtml("<font color='#282C33'>合计： </font><b color='#FF123F'>${amount}</b>")
                }else{
                    // With an empty field the fee line goes back to the rate hint, or is blanked
                    // while the rate is unknown, and the total is blanked.
                    findViewById<TextView>(R.id.service_charge).text = if (integralTxFeeRatio_per.isNullOrEmpty()) "" else "额外收取${nf.format(integralTxFeeRatio_per!!.toDouble())}服务费"
                    findViewById<TextView>(R.id.presentation_amount).text =
                        Html.fromHtml("<font color='#282C33'>合计： </font><b color='#FF123F'></b>")
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

    }


    /**
     * Confirm's phone check reads the field afresh and shows a message for empty or malformed
     * input, so acc matches the current text even if the watcher never accepted it.
     */
    private fun preLoginNameCheck(): Boolean {
        val user : EditText = findViewById(R.id.presentation_user_account)
        acc = user.text.toString()
        if (acc.isNullOrEmpty()) {
            showMessage("请填写手机号码")
            return false
        }
        val phone = acc!!.replace(" ", "").trim()
        if (phone.startsWith("1") && phone.length == 11) {
            acc = phone
            return true
        }
        showMessage("手机号有误，请重新输入")
        return false
    }

    /**
     * Same rule as preLoginNameCheck, used by the watcher; it also overwrites acc on success.
     */
    private fun verifyPhone(input : String):Boolean{
        val phone = input.replace(" ", "").trim()
        if (phone.startsWith("1") && phone.length == 11) {
            acc = phone
            return true
        }
        showMessage("手机号有误，请重新输入")
        return false
    }

    override fun clickButton(v: View) {

        when(v.id){
            R.id.back_btn -> finish()
            R.id.confirm_next_btn ->{
                // Each check shows its own message on failure. preLoginNameCheck runs first so
                // that acc is current when verifyIntegralAmount compares it with the user's own
                // phone.
                if(preLoginNameCheck() && verifyIntegralAmount()){
                    if (isErrorAcount){
                        showMessage("不存在/错误的账户，请重新输入")
                        return
                    }
                    // The fee-inclusive total is compared with the balance, so a total of 258
                    // fails against a balance of 257.
                    if(amount!!.toDouble() > MyApplication.userInfo!!.jifenAmount.toDouble()){
                        showMessage("输入金额大于积分余额")
                        return
                    }
                    // A value of "1" means a trade password exists; the extras carry what the
                    // verify screen receives.
                    if(MyApplication.userInfo!!.isSettingJYpwd == "1"){
                        startActivity(Intent(context,IntegralPasswordVerifyActivity::class.java)
                            .putExtra("phone",acc)
                            .putExtra("name",name)
                            .putExtra("amount",amount)
                            .putExtra("getAmount",getAmount)
                            .putExtra("FeeAmount",FeeAmount)
                        )
                    }else{
                        // Without a password, the dialog's confirm opens code verification in psw
                        // mode with no gift details.
                        val testingDialog = TestingDialog()
                        testingDialog.setMessage("设置交易密码?")
                        testingDialog.setCancleButton(true)
                        testingDialog.setListener(object : TestingDialog.DialogListener{
                            override fun click() {
                                startActivity(Intent(context,VerifyCodeActivity::class.java)
                                    .putExtra("type","psw"))
                            }
                        })
                        testingDialog.show(fragmentManager,"")
                    }
                }
            }
            R.id.rLeft -> finish()
        }
    }

    /**
     * Fee and limit values from the rate config, kept as strings and null until it loads.
     */
    private var integralTxFeeMin_per:String? = null
    private var integralTxFeeRatio_per :String? = null
    private var integralTxMax_per:String? = null
    private var integralTxMin_per  :String? = null

    /**
     * Percent formatter for the rate hint; its fraction digits are set to 1 when the config loads,
     * so 0.005 formats as half a percent.
     */
    private val nf = NumberFormat.getPercentInstance()

    private fun verifyIntegralAmount(): Boolean{
        val transferAmount: EditText = findViewById(R.id.presentation_integral_amount)
        val points = transferAmount.text.toString()

        // acc was just refreshed by preLoginNameCheck, so the cleaned number is compared with the
        // signed-in user's phone.
        if(acc == MyApplication.userInfo!!.mobilePhone){
            showMessage("被赠送人不能是自己")
            return false
        }

        if (points.isEmpty()) {
            showMessage("请输入转账积分")
            return false
        } else if (points.startsWith("0")) {
            showMessage("积分输入有误，请重新输入")
            return false
        } else if (integralTxMin_per == null || integralTxMax_per == null) {
            // The limits come with the rate config; without them the amount cannot be checked.
            showMessage("未获取到赠送规则，请稍后重试")
            return false
        } else if(points.toBigInteger() < (integralTxMin_per!!.toBigInteger())){
            showMessage("最低"+ integralTxMin_per +"积分起赠")
            return false
        }else if(points.toBigInteger() > integralTxMax_per!!.toBigInteger()){
            showMessage("积分赠送不超过"+ integralTxMax_per +"积分")
            return false
        }

        return true
    }

    private fun findGiveToUser(phone: String){
        Api.findUserNameByMobile(phone,object : Cback<IntegralTransferUserEntity>{
            override fun onSuccess(data: IntegralTransferUserEntity) {
                // The result is moved onto the UI thread before the views and the flag are
                // touched.
                runOnUiThread {
                    if(data.data != null){
                        // An empty name leaves both the shown name and the error flag as they
                        // were.
                        if(!data.data.toName.isNullOrEmpty()){
                            findViewById<TextView>(R.id.presentation_user_nickname).text = data.data.toName
                            name = data.data.toName
                            isErrorAcount = false
                        }
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    if(errorDesc != null){
                        // The server's error text replaces the nickname in red, and confirm
                        // refuses until a later lookup returns a name.
                        isErrorAcount = true
                        findViewById<TextView>(R.id.presentation_user_nickname).text = Html.fromHtml("<font color='#FF123F'>$errorDesc</font>")
                    }
                }

            }
        })
    }

    private var transferRate :TansferRateEntity.TransferRate? = null
    private fun getChargeFeeConfig() {
        Api.getTansferRate(object : Cback<TansferRateEntity>{
            override fun onSuccess(data: TansferRateEntity) {
                runOnUiThread {
                    if (data != null) {
                        transferRate = data.data
                        integralTxFeeMin_per = data.data.integralTxFeeMin_per
                        integralTxFeeRatio_per = data.data.integralTxFeeRatio_per
                        integralTxMax_per = data.data.integralTxMax_per
                        integralTxMin_per = data.data.integralTxMin_per

                        nf.maximumFractionDigits = 1

                        // The hint shows the ratio as a percent, 0.03 as 3%; the amount watcher
                        // restores this text when the field is cleared.
                        findViewById<TextView>(R.id.service_charge).text = "额外收取${nf.format(integralTxFeeRatio_per!!.toDouble())}服务费"

                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                // On failure the config fields stay null, so no fee is computed and confirm stops
                // at the missing-rules message.
                showErrMsg(errCode, errorDesc)

            }
        })
    }

    /**
     * Integer pattern used for both fee and total, so fractional parts are dropped from the shown
     * text.
     */
    val df = DecimalFormat("0")


}
