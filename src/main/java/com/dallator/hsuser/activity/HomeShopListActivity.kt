/*
 * Shows a paged, pull-to-refresh list of shops and opens a shop's detail screen when its row is
 * tapped. setContentView reads the title and filter values from the launching Intent. initMyViews
 * binds a CommonAdapter over the inherited dataLists to the ListView. Refresh and load-more both
 * run loadDataTask, which sends pageNumber and the filters to Api.getShopList. On reply it returns
 * to the UI thread to stop the indicators, pass non-empty pages to updateData, toggle the
 * empty-state layout and notify the adapter.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.GlideRoundTransform

class HomeShopListActivity : BaseSwipeCommonActivity<ShopListEntity.DataBean>() {
    private var areaId: String? = null//地区
    private var industryId:String?= null
    private var boutiqueEnabled: Boolean? = false
    private var recommendEnabled: Boolean? = false
    private var redPacketEnabled: Boolean? = false

    override fun setContentView() {
        setContentView(R.layout.activity_home_shop_list)
        swipeLayout = findViewById(R.id.myacount_swipelayout)
        // The title is replaced only when a "title" extra is present; otherwise the layout's own
        // text stays.
        if (intent.getStringExtra("title") != null) {
            val titleTv = findViewById<TextView>(R.id.title_tv)
            titleTv.text = intent.getStringExtra("title")
        }
        // industryId comes from the "content" extra only when "CATA_LIST" is also present;
        // otherwise it stays null in the request.
        if (intent.hasExtra("CATA_LIST")) {
            industryId = intent.getStringExtra("content")
        }
        // Only the presence of the extra counts, not its value, so redPacketEnabled ends up true
        // or false and never null.
        redPacketEnabled = intent.hasExtra("redPacketEnabled")
    }

    override fun initMyViews() {
        // The adapter reads dataLists directly, so changes made by updateData appear only after
        // notifyDataSetChanged.
        adapter = object :CommonAdapter<ShopListEntity.DataBean>(context,dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item:ShopListEntity.DataBean) {
                val rootView = helper.convertView
                // The logo is center-cropped and then passed to GlideRoundTransform with 3; the
                // same default drawable shows while loading and on failure.
                Glide.with(context).load(item.logo).placeholder(R.mipmap.other_iocn_defaulttu)
                        .error(R.mipmap.other_iocn_defaulttu).transform(CenterCrop(context), GlideRoundTransform(context, 3)).into(rootView.findViewById<ImageView>(R.id.iv_home_shop_icon))
                Glide.with(context).load(item.logo).placeholder(R.mipmap.other_iocn_defaulttu)
                        .error(R.mipmap.other_iocn_defaulttu).transform(CenterCrop(context), GlideRoundTransform(context, 3)).into(rootView.findViewById<ImageView>(R.id.iv_home_shop_icon))
                rootView.findViewById<TextView>(R.id.tv_home_shop_name).text = item.name
                // Both branches set visibility so that a row view reused by the ListView doesn't
                // keep the previous shop's badge.
                if (item.isBoutiqueEnabled){
                    rootView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.VISIBLE
                }else{
                    rootView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.GONE
                }
                if (item.isRedPacketEnabled){
                    rootView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.VISIBLE
                }else{
                    rootView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.GONE
                }
                // INVISIBLE hides the closed label for open shops but keeps its space in the
                // layout, so the row's layout doesn't shift.
                if (item.isOpen){
                    rootView.findViewById<TextView>(R.id.tv_home_open).visibility = View.INVISIBLE
                }else{
                    rootView.findViewById<TextView>(R.id.tv_home_open).visibility = View.VISIBLE
                }
                // With industryName "Food" and perCapita 50, the line reads "Food   |  人均：￥50/人".
                rootView.findViewById<TextView>(R.id.tv_shop_perCapita).text = item.industryName.toString() + "   |  人均：￥" + item.perCapita.toString() + "/人"
                rootView.findViewById<TextView>(R.id.tv_home_shop_instance).text = Utils.decimalDistance(item.instance)
                rootView.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address
                rootView.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro
                // The listener is replaced on every bind, so a tap always sends the id of the shop
                // currently shown in that row.
                rootView.setOnClickListener {
                    startActivity(Intent(context, ShopDetailActivity::class.java)
                            .putExtra("shopId", item.id))
                }
            }

        }
        val lv = findViewById<ListView>(R.id.myacount_detail)
        lv.adapter = adapter
    }

    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
        // The indicator is stopped right after the request starts, before any reply; both
        // callbacks call stopRefreshAndLoad again.
        stopRefreshAndLoad()
    }

    private fun loadDataTask() {
        Api.getShopList(pageNumber, areaId, industryId, boutiqueEnabled, recommendEnabled, redPacketEnabled, object : Cback<ShopListEntity> {
            override fun onSuccess(data: ShopListEntity) {
                // Views are touched only inside runOnUiThread, so it doesn't matter which thread
                // Cback calls back on.
                runOnUiThread {
                    stopRefreshAndLoad()
                    // A null or empty page leaves dataLists untouched.
                    if (data.data != null && data.data.size > 0) {
                        updateData(data.data)
                    }
                    // The empty state depends on the whole accumulated list, so an empty second
                    // page after ten shops keeps the list visible.
                    if (dataLists.size > 0) {
                        findViewById<RelativeLayout>(R.id.layout_no_shop).visibility = View.GONE
                    } else {
                        findViewById<RelativeLayout>(R.id.layout_no_shop).visibility = View.VISIBLE
                    }
                    if (adapter!=null)
                    {
                        (adapter as CommonAdapter<ShopListEntity.DataBean>).notifyDataSetChanged()
                    }
                }
            }

            // On failure the list keeps its current items, and only the error message is shown.
            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * rSearch opens SearchActivity on top of this screen; rLeft closes this screen.
     */
    override fun clickButton(v: View) {
        when (v.id){
             R.id.rSearch ->{
                 startActivity(Intent(context,SearchActivity::class.java))

            }
            R.id.rLeft ->{
                finish()
            }
        }

    }
}
