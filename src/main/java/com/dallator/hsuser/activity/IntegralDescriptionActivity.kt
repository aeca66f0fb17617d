/*
 * Shows the points rules screen under the title 积分说明 by inflating a fixed layout; tapping either
 * back_btn or rLeft finishes the activity.
 */
package com.dallator.hsuser.activity

import android.view.View
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity

/**
 * 积分规则
 */
class IntegralDescriptionActivity : BaseActivity(){

    override fun initViews() {
        setContentView(R.layout.activity_integral_description)
        val title_tv:TextView = findViewById(R.id.title_tv)
        title_tv.text = "积分说明"
    }

    override fun clickButton(v: View)
    {
        when (v.id)
        {
            R.id.back_btn -> finish()
            R.id.rLeft ->finish()
        }
    }


}
