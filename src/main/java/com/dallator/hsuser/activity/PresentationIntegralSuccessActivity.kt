/*
 * Fills the two texts from the starting Intent's "acc" and "getAmount" extras. Both the back arrow
 * and the finish button close the screen.
 */
package com.dallator.hsuser.activity

import android.view.View
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity

/**
 * End of a points transfer: who received it and how many points.
 */
class PresentationIntegralSuccessActivity : BaseActivity() {

    override fun initViews() {
        setContentView(R.layout.activity_presentation_integral_success)
        findViewById<TextView>(R.id.title_tv).text = "转赠成功"
        // A missing extra leaves the text empty.
        findViewById<TextView>(R.id.tv_success_acc).text = intent.getStringExtra("acc")
        findViewById<TextView>(R.id.tv_success_amount).text = intent.getStringExtra("getAmount")
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft, R.id.tv_success_finish -> finish()
        }
    }
}
