/*
 * Confirmation screen shown after payment. It displays the paid price, total price and earned
 * integral, all passed in as string extras, and keeps the orderId extra for navigation. From here
 * the user can open the order's details, which are then fetched by id, or go back to the home
 * screen.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity

class PaymentSuccessActivity : BaseActivity() {
    private var orderId: String? = null
    override fun initViews() {
        setContentView(R.layout.activity_pay_success)
        // Kept in a field because only the order button needs it after initViews.
        orderId = intent.getStringExtra("orderId")
        val price = intent.getStringExtra("price")
        val totalPrice = intent.getStringExtra("totalPrice")
        val integralProduce = intent.getStringExtra("integralProduce")

        val tv_pay_price = findViewById<TextView>(R.id.tv_pay_price)
        tv_pay_price.text = "￥" + price
        val tv_pay_integralProduce = findViewById<TextView>(R.id.tv_pay_integralProduce)
        tv_pay_integralProduce.text = "+" + integralProduce
        val tv_total_price = findViewById<TextView>(R.id.tv_total_price)
        tv_total_price.text = "￥" + totalPrice
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> {
                finish()
            }
            // Passes the id under "id", the key OrderDetailActivity fetches by. Finishing this
            // screen keeps it off the back stack.
            R.id.tv_to_order -> {
                startActivity(
                    Intent(
                        getContext(),
                        OrderDetailActivity::class.java
                    ).putExtra("id", orderId)
                )
                finish()
            }
            R.id.tv_to_home -> {
                startActivity(Intent(getContext(), MainActivity::class.java))
                finish()
            }
        }
    }
}
