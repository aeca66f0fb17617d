/*
 * Shows a paged, pull-to-refresh list of shops that the user can narrow with three drop-down
 * filters: category, area and a multi-option filter. The category and area choices come from two
 * lists fetched when the views are set up. Each filter dialog is built on its first tap, but the
 * category and area dialogs only once their list has arrived. A chosen filter is stored in a
 * field, the page is reset to 1, the rows are cleared and loadDataTask sends every current filter
 * field to Api.getShopList. Dialogs report opening and closing with the strings "show" and
 * "dismiss", which only restyle the matching tab.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.dialog.ShopAllFilterDialog
import com.dallator.hsuser.dialog.SingleAreaFilterDialog
import com.dallator.hsuser.dialog.SingleListFilterDialog
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.entity.CategoryList
import com.dallator.hsuser.entity.CategoryListEntity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.interfaces.ResponseListenerStr
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.DensityUtils
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

/**
 * Rows are ShopListEntity.DataBean; dataLists, adapter, pageNumber and swipeLayout are not
 * declared here but are read and written throughout this class.
 */
class ShopListActivity : BaseSwipeCommonActivity<ShopListEntity.DataBean>() {

    /**
     * Sent with every shop request; null means the area or industry is not filtered.
     */
    private var areaId: String? = null
    private var industryId: String? = null
    /**
     * All three flags start false, meaning the filter is off; recommendEnabled is only ever reset
     * to false in this class.
     */
    private var boutiqueEnabled: Boolean = false
    private var recommendEnabled: Boolean = false
    private var redPacketEnabled: Boolean = false

    private var views: Array<TextView>? = null
    /**
     * Each dialog is created on first tap and then reused, so it keeps its own selection between
     * openings until a refresh clears it.
     */
    private var categoryFilter: ShopAllFilterDialog? = null
    private var areaFilter: SingleAreaFilterDialog? = null
    private var optionFilter: SingleListFilterDialog? = null
    /**
     * Filled by getCategoryList and getAreaList; each stays null until its first successful
     * response, and while null the matching dialog is not built.
     */
    var categoryData: ArrayList<CategoryList>? = null
    var areaData: ArrayList<AreaEntity.DataBean>? = null

    override fun setContentView() {
        setContentView(R.layout.activity_shop_list)
        views = arrayOf(findViewById(R.id.db_shop_one), findViewById(R.id.db_shop_two), findViewById(R.id.db_shop_three))
        // Assigned here so the base class's refresh and load-more handling has a layout to drive.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.myacount_swipelayout)
        // Without a "title" extra the layout's own title text is left in place.
        if (intent.getStringExtra("title") != null) {
            (findViewById<TextView>(R.id.title_tv)).text = intent.getStringExtra("title")
        }
    }

    override fun initMyViews() {
        // Each row uses R.layout.item_home and binds one shop; the row's click opens that shop's
        // detail screen.
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(context, dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                val convertView = helper.convertView
                Glide.with(context).load(item.logo)
                        .placeholder(R.mipmap.other_iocn_defaulttu).error(R.mipmap.other_iocn_defaulttu)
                        .transform(CenterCrop(context), GlideRoundTransform(context, 3))
                        .into(convertView.findViewById<ImageView>(R.id.iv_home_shop_icon))
                Glide.with(context).load(item.logo)
                        .placeholder(R.mipmap.other_iocn_defaulttu).error(R.mipmap.other_iocn_defaulttu)
                        .transform(CenterCrop(context), GlideRoundTransform(context, 3))
                        .into(convertView.findViewById<ImageView>(R.id.iv_home_shop_icon))
                convertView.findViewById<TextView>(R.id.tv_home_shop_name).text = item.name
                // Both branches set visibility explicitly, because ListView reuses row views and a
                // reused row would otherwise keep the previous shop's badges.
                if (item.isBoutiqueEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).setVisibility(View.VISIBLE)
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).setVisibility(View.GONE)
                }
                if (item.isRedPacketEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).setVisibility(View.VISIBLE)
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).setVisibility(View.GONE)
                }
                // INVISIBLE rather than GONE keeps the closed label's space reserved for open
                // shops, so the row layout does not shift.
                if (item.isOpen) {
                    convertView.findViewById<TextView>(R.id.tv_home_open).setVisibility(View.INVISIBLE)
                } else {
                    convertView.findViewById<TextView>(R.id.tv_home_open).setVisibility(View.VISIBLE)
                }
                // For example, industryName "Hotpot" and perCapita 50 display as "Hotpot   |
                // 人均：￥50/人".
                convertView.findViewById<TextView>(R.id.tv_shop_perCapita).text = item.industryName + "   |  人均：￥" + item.perCapita + "/人"
                convertView.findViewById<TextView>(R.id.tv_home_shop_instance).text = Utils.decimalDistance(item.instance)
                convertView.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address
                convertView.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro
                // The listener captures this row's item, so rebinding a reused view replaces it
                // with the new shop's id.
                convertView.setOnClickListener { startActivity(Intent(context, ShopDetailActivity::class.java).putExtra("shopId", item.id)) }
            }
        }
        findViewById<ListView>(R.id.myacount_detail).adapter = adapter
        // Both lists are fetched once here; the filter tabs for category and area do nothing until
        // their response has arrived.
        getCategoryList()
        getAreaList()
    }

    /**
     * Pull-to-refresh resets the dialogs' visible selections together with the area, category,
     * red-packet, boutique and recommend filters before reloading.
     */
    override fun getRefreshData() {
        areaFilter?.selectedPosition = -1
        optionFilter?.select?.clear()
        categoryFilter?.selectedParentId = ""
        categoryFilter?.selectedChildId = ""
        areaId = null
        industryId = null
        redPacketEnabled = false
        boutiqueEnabled = false
        recommendEnabled = false
        loadDataTask()
    }

    /**
     * Requests the next page using the current pageNumber and the filters still in effect.
     */
    override fun getLoadMoreData() {
        loadDataTask()
        stopRefreshAndLoad()

    }

    private fun loadDataTask() {
        // The current pageNumber and all filter fields are read at call time, so callers must set
        // them before calling.
        Api.getShopList(pageNumber, areaId, industryId, boutiqueEnabled, recommendEnabled, redPacketEnabled, object : Cback<ShopListEntity> {
            override fun onSuccess(data: ShopListEntity) {
                // Views and dataLists are touched on the main thread whatever thread the callback
                // arrives on.
                runOnUiThread {
                    stopRefreshAndLoad()
                    // An empty or null page leaves dataLists unchanged, though the spinner is
                    // still stopped.
                    if (null != data.data && data.data.size > 0) {
                        updateData(data.data)
                    }
                    // The empty-state layout follows the total row count, not this page: a later
                    // empty page keeps earlier rows visible and the placeholder hidden.
                    if (dataLists.size > 0) {
                        findViewById<RelativeLayout>(R.id.layout_no_shop).visibility = View.GONE
                    } else {
                        findViewById<RelativeLayout>(R.id.layout_no_shop).visibility = View.VISIBLE
                    }
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                // Only an error message is shown here; existing rows and filters stay as they
                // were.
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> finish()
            R.id.db_shop_two -> {
                // If the area list has not loaded yet, areaFilter stays null and the safe call
                // skips show, so the tap does nothing.
                if (areaFilter == null && areaData != null) {
                    areaFilter = initAreaFilter()
                }
                areaFilter?.show(supportFragmentManager, "two")
            }
            R.id.db_shop_one -> {
                // Same lazy rule as the area tab, gated on categoryData.
                if (categoryFilter == null && categoryData != null) {
                    categoryFilter = initCategoryFilter()
                }
                categoryFilter?.show(supportFragmentManager, "all")
            }
            R.id.db_shop_three -> {
                // This dialog needs no fetched data, so it is always created on first tap.
                if (optionFilter == null) {
                    optionFilter = initOptionFilter()
                }
                optionFilter?.show(supportFragmentManager, "three")
            }
            R.id.btn_search -> startActivity(Intent(context, SearchActivity::class.java))
        }
    }

    private fun initCategoryFilter(): ShopAllFilterDialog {
        // The dialog is handed the layout_drop container, and the "top" argument passes 95dp
        // converted to pixels.
        val dialog = ShopAllFilterDialog(findViewById<LinearLayout>(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", DensityUtils.dp2px(context, 95F))
        dialog.arguments = bundle
        // categoryData is non-null here because clickButton only calls this after checking it.
        dialog.parentData = categoryData!!
        dialog.listener = object : ResponseListenerStr<String> {
            // The callback may carry a display name, which replaces the tab label only when it is
            // non-empty.
            override fun response(data: String, name: String?) {
                if (name != null && name.isNotEmpty()) {
                    (findViewById<TextView>(R.id.db_shop_one)).text = name
                }
                // "show" and "dismiss" only restyle the tab and return early; any other string is
                // taken as the chosen industry id.
                when (data) {
                    "show" -> {
                        (findViewById<TextView>(R.id.db_shop_one)).setTextColor(resources.getColor(R.color.colorAccent))
                        findViewById<ImageView>(R.id.iv_all_filter).setImageResource(R.mipmap.post_moreup_icon)
                        return
                    }
                    "dismiss" -> {
                        (findViewById<TextView>(R.id.db_shop_one)).setTextColor(resources.getColor(R.color.black2c3036))
                        findViewById<ImageView>(R.id.iv_all_filter).setImageResource(R.mipmap.post_more_icon)
                        return
                    }
                    else -> {
                        (findViewById<TextView>(R.id.db_shop_one)).setTextColor(resources.getColor(R.color.black2c3036))
                        findViewById<ImageView>(R.id.iv_all_filter).setImageResource(R.mipmap.post_more_icon)
                        // An empty id maps to null, which removes the industry filter from the
                        // next request.
                        industryId = if (data.isEmpty()) {
                            null
                        } else {
                            data
                        }
                        // Resetting the page and clearing rows before loading makes the new
                        // filter's results replace the old list rather than append to it.
                        pageNumber = 1
                        dataLists.clear()
                        loadDataTask()
                    }
                }
            }
        }
        return dialog
    }

    private fun initAreaFilter(): SingleAreaFilterDialog {
        val dialog = SingleAreaFilterDialog(findViewById<LinearLayout>(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", DensityUtils.dp2px(context, 95F))
        dialog.arguments = bundle
        // areaData is non-null here because clickButton checks it before calling.
        dialog.data = areaData!!
        dialog.listener = object : ResponseListenerStr<String> {
            override fun response(data: String, name: String?) {
                if (name != null && name.isNotEmpty()) {
                    (findViewById<TextView>(R.id.db_shop_two)).text = name
                }
                // Same protocol as the category dialog: "show" and "dismiss" restyle the tab, and
                // anything else is an area id.
                when (data) {
                    "show" -> {
                        (findViewById<TextView>(R.id.db_shop_two)).setTextColor(resources.getColor(R.color.colorAccent))
                        findViewById<ImageView>(R.id.iv_two_filter).setImageResource(R.mipmap.post_moreup_icon)
                        return
                    }
                    "dismiss" -> {
                        (findViewById<TextView>(R.id.db_shop_two)).setTextColor(resources.getColor(R.color.black2c3036))
                        findViewById<ImageView>(R.id.iv_two_filter).setImageResource(R.mipmap.post_more_icon)
                        return
                    }
                    else -> {
                        (findViewById<TextView>(R.id.db_shop_two)).setTextColor(resources.getColor(R.color.black2c3036))
                        findViewById<ImageView>(R.id.iv_two_filter).setImageResource(R.mipmap.post_more_icon)
                        // An empty id clears the area filter.
                        areaId = if (data.isEmpty()) {
                            null
                        } else {
                            data
                        }
                        pageNumber = 1
                        dataLists.clear()
                        loadDataTask()
                    }
                }
            }
        }
        return dialog
    }

    private fun initOptionFilter(): SingleListFilterDialog {
        // The listener reads dialog.select when it fires, so it sees the selection as it stands
        // when the dialog reports, not when it was built.
        var dialog = SingleListFilterDialog(findViewById<LinearLayout>(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", DensityUtils.dp2px(context, 95F))
        dialog.arguments = bundle
        dialog.listener = object : ResponseListener<String> {
            override fun response(data: String) {
                // This dialog has no "dismiss" case: every string other than "show" resets the tab
                // style and reloads.
                when (data) {
                    "show" -> {
                        (findViewById<TextView>(R.id.db_shop_three)).setTextColor(resources.getColor(R.color.colorAccent))
                        findViewById<ImageView>(R.id.iv_three_filter).setImageResource(R.mipmap.post_moreup_icon)
                        return
                    }
                    else -> {
                        (findViewById<TextView>(R.id.db_shop_three)).setTextColor(resources.getColor(R.color.black2c3036))
                        findViewById<ImageView>(R.id.iv_three_filter).setImageResource(R.mipmap.post_more_icon)
                        // A selection holding 1 turns the red-packet filter on and 2 the boutique
                        // filter; for example select = {2} gives redPacketEnabled false and
                        // boutiqueEnabled true.
                        redPacketEnabled = dialog.select.contains(1)
                        boutiqueEnabled = dialog.select.contains(2)
                        pageNumber = 1
                        dataLists.clear()
                        loadDataTask()
                    }
                }
            }
        }
        return dialog
    }

    private fun getCategoryList() {
        Api.getCategoryList(null, object : Cback<CategoryListEntity> {
            override fun onSuccess(data: CategoryListEntity) {
                runOnUiThread {
                    // A leading entry with a null id is placed before the server's categories, so
                    // choosing it can clear the industry filter.
                    val c = CategoryList()
                    c.id = null
                    c.name = "全部分类"
                    if (categoryData == null) {
                        categoryData = ArrayList()
                    }
                    // The list is created on first use and appended to; data.data!! throws if the
                    // response carries no list.
                    categoryData!!.add(c)
                    categoryData!!.addAll(data.data!!)
                }
            }

            // A failure leaves categoryData null, so the category dialog is never created.
            override fun onErr(errCode: String, errorDesc: String) {
            }
        })
    }

    private fun getAreaList() {
        // Areas are fetched for MyApplication.defaultCityId, read once when the request is made.
        Api.getAreaList(MyApplication.defaultCityId, object : Cback<AreaEntity> {
            override fun onSuccess(data: AreaEntity) {
                runOnUiThread {
                    // A leading null-id entry is placed before the fetched areas, so choosing it
                    // can clear the area filter.
                    val c = AreaEntity.DataBean()
                    c.id = null
                    c.name = "位置"
                    if (areaData == null) {
                        areaData = ArrayList()
                    }
                    areaData!!.add(c)
                    areaData!!.addAll(data.data!!)
                }
            }

            // A failure leaves `areaData` null, so the location dialog is never created.
            override fun onErr(errCode: String, errorDesc: String) {
            }
        })
    }
}
