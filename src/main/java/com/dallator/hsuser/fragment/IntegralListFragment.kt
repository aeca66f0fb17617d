/*
 * Shows a paged list of IntegralListItem records filtered by direction, fetched through
 * Api.getWalletList and drawn with a CommonAdapter. newInstance stores a type string in the
 * arguments, and initArguments turns it into plusOrMinus, which is sent with every request.
 * Refreshing and loading more both run loadData. Its callbacks close the progress dialog, stop the
 * swipe indicators and hand the rows to updateData.
 */
package com.dallator.hsuser.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeFragment
import com.dallator.hsuser.activity.IntegralDetailActivity
import com.dallator.hsuser.entity.IntegralListEntity
import com.dallator.hsuser.entity.bean.IntegralListItem
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api

import java.text.DecimalFormat
import java.text.SimpleDateFormat

class IntegralListFragment : BaseSwipeFragment<IntegralListItem>(), View.OnClickListener {
    private var type: String? = null
    var plusOrMinus = 0 // 0全部，1收入，-1支出

    val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    val bf = DecimalFormat("0.00")

    /**
     * Maps the type argument to plusOrMinus: income gives 1, all gives 0 and pay gives -1, while
     * any other string keeps the default 0. arguments!! throws if the fragment has no Bundle,
     * which newInstance always supplies.
     */
    override fun initArguments() {
        type = arguments!!.getString("type")
        when {
            type == "income" -> plusOrMinus = 1
            type == "all" -> plusOrMinus = 0
            type == "pay" -> plusOrMinus = -1
        }
    }

    override fun onClick(p0: View?) {
    }

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_integral_list, null, false)
        swipeLayout = v.findViewById(R.id.swipelayout)
    }

    /**
     * Builds the row adapter over dataLists and sets mSwitch, so later visibility and resume
     * events start fetching.
     */
    override fun initMyViews() {
        listView = v.findViewById(R.id.listview)
        mSwitch = true
        adapter = object : CommonAdapter<IntegralListItem>(context!!, dataLists, R.layout.integral_center_list_item) {
            override fun convert(helper: ViewHolder, item: IntegralListItem) {

                val convertView = helper.convertView
                (convertView.findViewById(R.id.integral_list_item_name) as TextView).text = item.typeMark
                (convertView.findViewById(R.id.integral_list_item_time) as TextView).text = sf.format(item.createDate)
                // Negative amounts keep their own minus sign and use color FFB500. Zero and
                // positive amounts use FF3823, and only positive ones gain a plus: 5 shows as +5,
                // 0 as 0 and -3 as -3.
                val amount: String?
                if (item.amount.toInt() < 0) {
                    (convertView.findViewById(R.id.integral_list_item_amount) as TextView).setTextColor(resources.getColor(R.color.FFB500))
                    amount = "" + item.amount
                } else {
                    (convertView.findViewById(R.id.integral_list_item_amount) as TextView).setTextColor(resources.getColor(R.color.FF3823))
                    amount = if (item.amount.toInt() > 0) {
                        "+" + item.amount
                    } else if (item.amount.toInt() == 0) {
                        "" + item.amount
                    } else {
                        "" + item.amount
                    }
                }
                (convertView.findViewById(R.id.integral_list_item_amount) as TextView).text = amount
                // Tapping a row opens IntegralDetailActivity with the whole item under the
                // integral extra.
                convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // 跳转到详情
                        startActivity(Intent(this@IntegralListFragment.context, IntegralDetailActivity::class.java).putExtra("integral", item))
                    }
                })
            }
        }
        listView!!.adapter = adapter
    }

    /**
     * In this class mSwitch becomes true only in initMyViews, so this hook and onResume fetch only
     * after the list and adapter exist.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && mSwitch) {
            getRefreshData()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        if (mSwitch) {
            getRefreshData()
        }
        super.onResume()
    }

    /**
     * Refresh and load-more share loadData; pageNumber is not changed here, so the page requested
     * depends on the inherited pageNumber.
     */
    override fun getRefreshData() {
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }

    private fun loadData() {
        showProgessDialog(true)
        // Requests page pageNumber with 20 rows filtered by plusOrMinus. On success a null
        // data.data leaves the list unchanged.
        Api.getWalletList(pageNumber, 20, plusOrMinus, object : Cback<IntegralListEntity> {
            override fun onSuccess(data: IntegralListEntity) {
                // Callbacks may arrive off the main thread, so UI work is posted to it; nothing is
                // done if the fragment is detached by then.
                activity?.runOnUiThread {
                    dialogCancel()
                    stopRefreshAndLoad()
                    data.data?.let { updateData(it) }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                activity?.runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    stopRefreshAndLoad()
                }
            }

        })
    }

    companion object {
        /**
         * Stores the type string under the same type key that initArguments reads; pass income,
         * all or pay.
         */
        fun newInstance(type: String): IntegralListFragment {
            val f = IntegralListFragment()
            val args = Bundle()
            args.putString("type", type)
            f.arguments = args
            return f
        }
    }

}
