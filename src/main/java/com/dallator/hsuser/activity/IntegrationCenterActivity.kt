/*
 * Shows the user's points: a circular gauge with the combined available and frozen amount, and a
 * paged list of point records below it. The gauge is fetched again on every resume through
 * getIntegralInfo. The list is filled by the base swipe activity, whose refresh and load-more
 * hooks both call loadData, which hands each returned page to updateData on the UI thread. Each
 * row shows the record type, its time and a signed amount, and opens a detail screen when tapped.
 * The header buttons open the summary tabs, the give and use flows and a web page explaining
 * points.
 */
package com.dallator.hsuser.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.entity.IntegralListEntity
import com.dallator.hsuser.entity.bean.IntegralListItem
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.CircleScaleView
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class IntegrationCenterActivity : BaseSwipeCommonActivity<IntegralListItem>() {

    /**
     * Formats each row's createDate to minute precision for the time column.
     */
    val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * The pattern "0" drops all decimals, so amount 10.4 plus freezeAmount 2.3 gives 12.7, which
     * the gauge shows as "13".
     */
    val bf = DecimalFormat("0")

    override fun setContentView() {
        setContentView(R.layout.activity_integration_center)
        // Assigns the base class's swipeLayout field from this layout, so it must run right after
        // the layout is inflated.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.swipelayout)
        findViewById<ImageButton>(R.id.right_btn).visibility = View.VISIBLE

        findViewById<ImageButton>(R.id.right_btn).setImageResource(R.mipmap.integral_explain)  //积分说明
        findViewById<CircleScaleView>(R.id.circleScaleView).setCirclePercent(180f, 90f, 90f, "0")//加载积分信息前先显示为0
    }

    @SuppressLint("SetTextI18n")
    override fun initMyViews() {

        findViewById<TextView>(R.id.title_tv).text = "我的积分"
        // Binds the base class's dataLists, and convert runs once for each row view being shown.
        adapter = object : CommonAdapter<IntegralListItem>(context, dataLists, R.layout.integral_center_list_item) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: ViewHolder, item: IntegralListItem) {
                val convertView = helper.convertView
                val tvItemName = convertView.findViewById<TextView>(R.id.integral_list_item_name)
                tvItemName.text = item.typeMark
                val tvItemTime = convertView.findViewById<TextView>(R.id.integral_list_item_time)
                tvItemTime.text = sf.format(item.createDate)
                // The sign of the amount picks the colour: negative amounts use FFB500, while zero
                // and positive amounts use FF3823.
                if (Integer.parseInt(item.amount) < 0) {
                    convertView.findViewById<TextView>(R.id.integral_list_item_amount).setTextColor(resources.getColor(R.color.FFB500))
                } else {
                    convertView.findViewById<TextView>(R.id.integral_list_item_amount).setTextColor(resources.getColor(R.color.FF3823))
                }
                // Only positive amounts get a "+" prefix, so "5" becomes "+5", while "0" and "-3"
                // are shown exactly as stored.
                val amount = if (Integer.parseInt(item.amount) > 0) {
                    "+" + item.amount
                } else {
                    if (Integer.parseInt(item.amount) == 0) {
                        "${item.amount}"
                    } else {
                        "${item.amount}"
                    }
                }
                val tvItemAmount = convertView.findViewById<TextView>(R.id.integral_list_item_amount)
                tvItemAmount.text = "$amount"
                // The tapped record itself is passed to the detail screen, so no second request is
                // made there.
                convertView.setOnClickListener {
                    // Passed under the key "integral" as a Parcelable.
                    startActivity(Intent(context, IntegralDetailActivity::class.java).putExtra("integral", item))
                }
            }
        }
        val listView = findViewById<ListView>(R.id.listview)
        listView.adapter = adapter
    }

    private fun getIntegralInfo() {
        // The success path moves to the UI thread before touching the gauge, and an error goes to
        // showErrMsg.
        Api.getWalletInfo(object : Cback<IntegralInfoEntity> {
            override fun onSuccess(data: IntegralInfoEntity) {
                runOnUiThread {
                    // The total is available plus frozen points, with both strings parsed as
                    // doubles before bf rounds the sum.
                    val totalAmount = java.lang.Double.parseDouble(data.data.amount!!) + java.lang.Double.parseDouble(data.data.freezeAmount!!)
                    findViewById<CircleScaleView>(R.id.circleScaleView).setCirclePercent(180f, 90f, 90f, "${bf.format(totalAmount)}")
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume keeps the gauge current after returning from screens such as
        // give or use.
        getIntegralInfo()
    }


    private fun loadData() {
        // Both callbacks dismiss this dialog and stop the swipe indicators before they update the
        // list or report the error.
        showProgessDialog(true)
        // Requests page pageNumber with 20 records per page.
        Api.getWalletList(pageNumber, 20, 0, object : Cback<IntegralListEntity> {
            override fun onSuccess(data: IntegralListEntity) {
                runOnUiThread {
                    dialogCancel()
                    stopRefreshAndLoad()
                    // A response with null data leaves the list as it was.
                    if (data.data != null) {
                        updateData(data.data!!)
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    stopRefreshAndLoad()
                }
            }
        })
    }

    /**
     * Refresh and load-more share one request, so which page is fetched depends only on pageNumber
     * as the base class sets it.
     */
    override fun getRefreshData() {
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }


    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.integral_detail ->  //积分汇总
                startActivity(Intent(context, IntegrationSummaryListActivity::class.java))

            R.id.give_integral -> startActivity(Intent(context, PresentationOfIntegralActivity::class.java))

            // Opens the main screen with useIntegral set to true.
            R.id.use_integral -> startActivity(Intent(context, MainActivity::class.java).putExtra("useIntegral", true))

            R.id.right_btn ->  {
                // The URL comes from appStartConfig.aboutIntegral, and the safe call passes a null
                // URL if that config has not been loaded.
                startActivity(Intent(context, PublicH5Activity::class.java).putExtra("url", MyApplication.appStartConfig?.aboutIntegral).putExtra("title", "积分说明"))
            }

            R.id.rLeft -> finish()

        }
    }
}
