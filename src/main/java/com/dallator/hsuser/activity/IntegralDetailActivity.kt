/*
 * Shows one points transaction, received as a Parcelable IntegralListItem under the "integral"
 * extra. initViews inflates the layout and sets the title, then initData fills in the amount,
 * description, type, time and both ids.
 */
package com.dallator.hsuser.activity

import android.os.Parcelable
import android.view.View
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.bean.IntegralListItem
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class IntegralDetailActivity : BaseActivity() {
    /**
     * createDate is shown in the device's default time zone and locale in the form yyyy-MM-dd
     * HH:mm.
     */
    val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    val bf =DecimalFormat("0.00")

    override fun initViews() {
        setContentView(R.layout.activity_integral_detail)
        val title_tv:TextView = findViewById(R.id.title_tv)
        title_tv.text = "积分详情"
        initData()
    }

    private fun initData()
    {
        // Without the extra, every field keeps its layout default.
        if (intent.hasExtra("integral"))
        {
            val item = intent.getParcelableExtra<Parcelable>("integral") as IntegralListItem
            // The amount gets a "+" only when its integer value is positive, so "15" shows as
            // "+15" while "0" and "-15" show unchanged.
            findViewById<TextView>(R.id.integral_detail_amount).text = if (item.amount.toInt() > 0) "+${item.amount}" else item.amount
            findViewById<TextView>(R.id.integral_detail_desc_txt).text = item.mark
            findViewById<TextView>(R.id.integral_detail_trade_type).text = item.typeMark
            findViewById<TextView>(R.id.integral_detail_trade_time).text = sf.format(item.createDate)
            findViewById<TextView>(R.id.integral_detail_trade_number).text = item.id
            findViewById<TextView>(R.id.integral_detail_associated_trading_number).text = item.sourceId
        }

    }

    override fun clickButton(v: View)
    {
        when (v.id)
        {
            R.id.back_btn -> finish()
            R.id.rLeft -> finish()
        }

    }

}
