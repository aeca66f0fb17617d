/*
 * Lets the user type an amount to pay at a shop, optionally take off a chosen red packet, and
 * place the order. initViews reads the shop id, the name and an optional preselected packet from
 * the intent, asks the server how many packets are available, and watches the amount field so the
 * confirm button always shows the current payPrice. The packet picker is opened for a result, and
 * onActivityResult either clears or replaces selectData and recomputes the price. Confirming calls
 * generate, which sends the typed text rather than payPrice, so the server's returned payPrice
 * decides where the user goes next.
 */
package com.dallator.hsuser.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.IntegralRuleDialog
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.entity.CreateOrderEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.Utils

class ConfirmPaymentActivity : BaseActivity() {
    /**
     * Comes from the intent. It is sent to both Api calls, and generate sends an empty string when
     * it is null.
     */
    private var shopId: String? = null
    /**
     * The typed amount minus the packet amount, never below zero. For example, 50 typed with a 20
     * packet gives 30, and with a 60 packet it gives 0.00. It only feeds the button label.
     */
    private var payPrice = 0.0
    /**
     * The chosen packet, or null when none is chosen. Its id goes into the order request, and
     * while it is set, getRedPacketList leaves the packet label alone.
     */
    var selectData: AvailableRedPacketEntity.DataBean? = null
    var name: String? = null
    override fun initViews() {
        setContentView(R.layout.activity_confirm_payment)
        shopId = intent.getStringExtra("shopId")
        name = intent.getStringExtra("name")
        // A packet passed in by the caller is shown at once as a deduction, in the same style
        // onActivityResult uses after a pick.
        if (intent.getSerializableExtra("item") != null) {
            selectData = intent.getSerializableExtra("item") as AvailableRedPacketEntity.DataBean
            findViewById<TextView>(R.id.tv_available_count).text = "￥ -" + Utils.decimalPrice(selectData?.amount)
            findViewById<TextView>(R.id.tv_available_count).setTextColor(resources.getColor(R.color.home))
            findViewById<TextView>(R.id.tv_available_count).background = resources.getDrawable(R.drawable.solid_white)
            // The price is only recomputed when the field already holds text and the packet
            // carries an amount; otherwise the button keeps its layout text.
            if (findViewById<EditText>(R.id.et_pay_amount).text != null && findViewById<EditText>(R.id.et_pay_amount).text.length != 0 && selectData?.amount != null) {
                // The red packet amount is deducted; the price never goes below zero
                val usePrice = (findViewById<EditText>(R.id.et_pay_amount).text.toString().toDoubleOrNull() ?: 0.0) - selectData?.amount!!
                payPrice = if (usePrice > 0) usePrice else 0.00
                findViewById<TextView>(R.id.tv_confirm_payment).text = "确认买单 ￥" + Utils.decimalPrice(payPrice)
            }
        }
        findViewById<TextView>(R.id.tv_confirm_name).text = name
        // The list request runs after the views are bound, because its callback writes to the
        // packet label.
        getRedPacketList()
        findViewById<EditText>(R.id.et_pay_amount).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    // payPrice starts as the typed amount and is replaced by the deducted value
                    // only while a packet is selected; a partial entry such as "." counts as 0.
                    payPrice = s.toString().trim().toDoubleOrNull() ?: 0.0
                    // Repeats the deduction from the field text each time a key changes it, so the
                    // label follows both the typed value and the current packet.
                    if (selectData != null){
                        val usePrice = (findViewById<EditText>(R.id.et_pay_amount).text.toString().toDoubleOrNull() ?: 0.0) -  selectData?.amount!!
                        payPrice = if (usePrice > 0) usePrice else 0.00
                    }
                    findViewById<TextView>(R.id.tv_confirm_payment).text = "确认买单 ￥" + Utils.decimalPrice(payPrice)
                } else {
                    // Clearing the field drops the price from the label but leaves payPrice at its
                    // last value.
                    findViewById<TextView>(R.id.tv_confirm_payment).text = "确认买单"
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> {
                finish()
            }
            R.id.tv_hb_rule -> {
                val dialog = IntegralRuleDialog.newInstance("")
                dialog.resp = object : ResponseListener<Boolean>{
                    override fun response(data: Boolean) {

                    }

                }
                dialog.show(fragmentManager, "")
            }
            R.id.tv_available_count ->{
                // An amount must be entered before the picker can open.
                if (findViewById<EditText>(R.id.et_pay_amount).text == null || findViewById<EditText>(R.id.et_pay_amount).text.length == 0) {
                    showMessage("请填写金额")
                    return
                }
                // The current selection is passed on so the picker can start from it. Any result
                // comes back in onActivityResult, which does not check the request code 2.
                startActivityForResult(Intent(context, AvailableRedPacketActivity::class.java).putExtra("item", selectData).putExtra("shopId", shopId), 2)
            }
            R.id.tv_confirm_payment ->{
                if (findViewById<EditText>(R.id.et_pay_amount).text == null || findViewById<EditText>(R.id.et_pay_amount).text.length == 0) {
                    showMessage("请填写金额")
                    return
                }
                // With no logged-in user, the login screen opens and no order is created.
                if (MyApplication.userInfo == null){
                    startActivity(Intent( context,LoginActivity::class.java))
                    return
                }
                generate()
            }
        }
    }

    private fun generate(){
        showProgessDialog(true)
        // The raw field text is posted, not payPrice, so the amount and the deduction are worked
        // out again by the server. A missing packet is sent as a null id.
        Api.generate(findViewById<EditText>(R.id.et_pay_amount).text.toString(), shopId?:"", selectData?.id,object : Cback<CreateOrderEntity>{
            override fun onSuccess(data: CreateOrderEntity) {
                runOnUiThread {
                    dialogCancel()
                    // If the server returns no payPrice, the progress dialog closes and the user
                    // stays on this screen.
                    if (data.data.payPrice != null){
                        // Orders with nothing left to pay skip the cashier
                        if (data.data.payPrice.toDouble() > 0){
                            startActivity(Intent(context, CashierActivity::class.java).putExtra("price", data.data.payPrice)
                                .putExtra("orderId", data.data.id)
                                .putExtra("totalPrice",data.data.totalPrice)
                                .putExtra("integralProduce",data.data.integralProduce)
                                .putExtra("name", name))
                        }else{
                            startActivity(Intent(context, PaymentSuccessActivity::class.java)
                                .putExtra("integralProduce",data.data.integralProduce)
                                .putExtra("price",data.data.payPrice)
                                .putExtra("totalPrice",data.data.totalPrice)
                                .putExtra("orderId",data.data.id))
                        }
                        // Closes this screen after either navigation, so going back does not reach
                        // a form that was already submitted.
                        finish()
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }
        })
    }

    private fun getRedPacketList(){
        Api.getRedPacketList("", shopId, "RECEIVE", "ALIVE", object : Cback<AvailableRedPacketEntity>{
            override fun onSuccess(data: AvailableRedPacketEntity) {
                runOnUiThread {
                    dialogCancel()
                    // While a packet is selected, its deduction text stays on the label instead of
                    // the count. For example, a total of 3 shows "3个可用红包", and 0 shows "暂无可用红包"
                    // and disables the label.
                    if (selectData == null){
                        if (data.page.total > 0){
                            findViewById<TextView>(R.id.tv_available_count).isEnabled = true
                            findViewById<TextView>(R.id.tv_available_count).text = data.page.total.toString() + "个可用红包"
                            findViewById<TextView>(R.id.tv_available_count).setTextColor(resources.getColor(R.color.white))
                            findViewById<TextView>(R.id.tv_available_count).background = resources.getDrawable(R.drawable.solid_kyhb_bg)
                        }else{
                            findViewById<TextView>(R.id.tv_available_count).isEnabled = false
                            findViewById<TextView>(R.id.tv_available_count).text =  "暂无可用红包"
                            findViewById<TextView>(R.id.tv_available_count).setTextColor(resources.getColor(R.color.white))
                            findViewById<TextView>(R.id.tv_available_count).background = resources.getDrawable(R.drawable.solid_kyhb_bg)
                        }
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    // On failure the label is disabled, so it no longer takes taps that would open
                    // the picker.
                    dialogCancel()
                    findViewById<TextView>(R.id.tv_available_count).isEnabled = false
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK is treated as no packet. The selection is dropped, the count is
        // fetched again, and the label shows the full typed amount.
        if (resultCode != Activity.RESULT_OK){
            // No red packet chosen: reload the list and charge the full amount
            getRedPacketList()
            selectData = null
            if (findViewById<EditText>(R.id.et_pay_amount).text != null && findViewById<EditText>(R.id.et_pay_amount).text.length != 0) {
                payPrice = findViewById<EditText>(R.id.et_pay_amount).text.toString().toDoubleOrNull() ?: 0.0
                findViewById<TextView>(R.id.tv_confirm_payment).text = "确认买单 ￥" + Utils.decimalPrice(payPrice)
            }
        }else{
            // An OK result without an item leaves the current selection and price unchanged.
            if (data?.extras?.getSerializable("item") != null){
                selectData = data?.extras?.getSerializable("item") as AvailableRedPacketEntity.DataBean
                findViewById<TextView>(R.id.tv_available_count).text = "￥ -" + Utils.decimalPrice(selectData?.amount)
                findViewById<TextView>(R.id.tv_available_count).setTextColor(resources.getColor(R.color.home))
                findViewById<TextView>(R.id.tv_available_count).background = resources.getDrawable(R.drawable.solid_white)
                // Works out the price the same way as initViews. For example, 100 typed with a 15
                // packet gives 85.
                if (findViewById<EditText>(R.id.et_pay_amount).text != null && findViewById<EditText>(R.id.et_pay_amount).text.length != 0 && selectData?.amount != null) {
                    val usePrice = (findViewById<EditText>(R.id.et_pay_amount).text.toString().toDoubleOrNull() ?: 0.0) - selectData?.amount!!
                    payPrice = if (usePrice > 0) usePrice else 0.00
                    findViewById<TextView>(R.id.tv_confirm_payment).text = "确认买单 ￥" + Utils.decimalPrice(payPrice)
                }
            }
        }
    }
}
