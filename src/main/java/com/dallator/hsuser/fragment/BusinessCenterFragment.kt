/*
 * Shows a paged, pull-to-refresh list of shops that the user can narrow with three drop-down
 * filters: category, area and features. Each filter dialog is built on its first tap from data
 * loaded earlier. Categories load once in initMyViews, and areas load again on each visibility
 * change and resume. A dialog reports back through a listener with "show", "dismiss" or a chosen
 * value. A choice writes into the query fields, goes back to page 1 and calls loadDataTask, which
 * sends every field to Api.getShopList and passes the result to updateData on the UI thread.
 * resetParams clears the same fields when onResume sees a refresh flag.
 */
package com.dallator.hsuser.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.baidu.location.LocationClient
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.SearchActivity
import com.dallator.hsuser.activity.SelectAddressActivity
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeFragment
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
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import com.st.milaysport.utils.SPUtils

/**
 * Acts as the click listener for the search icon, the address label and the three filter headers.
 * setContentView registers all of them.
 */
class BusinessCenterFragment : BaseSwipeFragment<ShopListEntity.DataBean>(), View.OnClickListener {
    private var isFirstVisible: Boolean? =
        true /*自定义变量，标志懒加载View是否是第一次展示*/

    /**
     * Query fields passed as they are to Api.getShopList. A null areaId or industryId means no
     * restriction, because the dialog listeners turn an empty selection into null.
     */
    private var areaId: String? = null//位置id
    private var industryId: String? = null//分类id
    /**
     * boutiqueEnabled and redPacketEnabled come from the feature dialog's selection.
     * recommendEnabled is only ever set to false in this class.
     */
    private var boutiqueEnabled: Boolean? = false//精品街
    private var recommendEnabled: Boolean? = false//推荐
    private var redPacketEnabled: Boolean? = false//优惠商铺

    //获取父分类
    var categoryData: ArrayList<CategoryList>? = null
    /**
     * Area options, starting with a "位置" placeholder whose id is null. getAreaList rebuilds the
     * list in place. It stays null until the first fetch succeeds, and while it is null the area
     * dialog cannot be created.
     */
    var areaData: ArrayList<AreaEntity.DataBean>? = null

    /**
     * Each dialog is created on its first tap and then reused, so its selection survives between
     * openings. resetParams reaches into the dialogs to clear that selection.
     */
    private var classFilter: ShopAllFilterDialog? = null
    private var areaFilter: SingleAreaFilterDialog? = null
    private var featureFilter: SingleListFilterDialog? = null

    private var views: Array<TextView>? = null

    var mLocationClient: LocationClient? = null

    override fun initArguments() {
    }

    override fun setContentView() {
        setV(inflater.inflate(R.layout.fragment_business_center, null, false))

        // Holds the three filter header labels in order: category, area, feature.
        views = arrayOf<TextView>(
            getV().findViewById(R.id.db_shop_one),
            getV().findViewById(R.id.db_shop_two),
            getV().findViewById(R.id.db_shop_three)
        )
        //下拉刷新自定义view
        swipeLayout = getV().findViewById<SuperSwipeRefreshLayout>(R.id.myacount_swipelayout)
        // All five views route to this fragment's onClick, which dispatches by view id.
        getV().findViewById<ImageView>(R.id.tv_shop_search).setOnClickListener(this)
        getV().findViewById<LinearLayout>(R.id.layout_all).setOnClickListener(this)
        getV().findViewById<LinearLayout>(R.id.layout_address).setOnClickListener(this)
        getV().findViewById<LinearLayout>(R.id.layout_filter).setOnClickListener(this)
        getV().findViewById<TextView>(R.id.tv_business_address).setOnClickListener(this)
        //设置标题高度
        val statusHeight = ScreenUtils.getStatusHeight(context)
        // The title bar grows by the status-bar height and gets the same amount as top padding. It
        // then draws under the status bar while its content keeps its old height. For example, a
        // 48px bar with a 24px status bar becomes 72px with 24px top padding.
        val layoutParams = getV().findViewById<RelativeLayout>(R.id.title_layout).layoutParams
        layoutParams.height += statusHeight
        getV().findViewById<RelativeLayout>(R.id.title_layout).layoutParams = layoutParams
        //修改titlePadding
        val paddingHoriz = DensityUtils.dp2px(getContext(), 16f)
        getV().findViewById<RelativeLayout>(R.id.title_layout)
            .setPadding(paddingHoriz, statusHeight, paddingHoriz, 0)
    }

    override fun initMyViews() {
        // setUserVisibleHint checks mSwitch before loading. Setting it here means
        // visibility-triggered loads wait until the adapter below exists.
        mSwitch = true
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(
            context,
            dataLists,
            R.layout.item_home
        ) {
            // Binds one shop row. Each visibility toggle sets both branches explicitly because a
            // row view may be reused for another shop. The type line joins industry and price, so
            // industryName "Noodles" with perCapita 30 reads "Noodles   |  人均：￥30/人".
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                val view = helper.convertView
                //设置店铺图片
                Glide.with(getContext())
                    .load(item.logo)
                    .placeholder(R.mipmap.other_iocn_defaulttu)
                    .error(R.mipmap.other_iocn_defaulttu)
                    .transform(
                        CenterCrop(getContext()),
                        GlideRoundTransform(getContext(), 3)
                    )
                    .into((view.findViewById(R.id.iv_home_shop_icon) as ImageView))

                //店铺名称
                view.findViewById<TextView>(R.id.tv_home_shop_name).text = item.name

                if (item.isBoutiqueEnabled) {
                    view.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility =
                        View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility =
                        View.GONE
                }

                if (item.isRedPacketEnabled) {
                    view.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.GONE
                }


                // An open shop hides the closed label with INVISIBLE rather than GONE, so the row
                // keeps the label's space in both states.
                if (item.isOpen) {
                    view.findViewById<TextView>(R.id.tv_home_open).visibility = View.INVISIBLE
                } else {
                    view.findViewById<TextView>(R.id.tv_home_open).visibility = View.VISIBLE
                }
                //设置经营类型
                view.findViewById<TextView>(R.id.tv_shop_perCapita).text =
                    item.industryName + "   |  人均：￥" + item.perCapita + "/人"

                //设置距离
                view.findViewById<TextView>(R.id.tv_home_shop_instance).text =
                    Utils.decimalDistance(item.instance)

                //设置地址
                view.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address

                //设置介绍
                view.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro

                /*设置店铺点击监听*/
                view.setOnClickListener(object : View.OnClickListener {
                    // The listener captures this call's item, so a reused row opens the shop it
                    // currently shows. The id goes to ShopDetailActivity under the "shopId" extra.
                    override fun onClick(v: View?) {
                        startActivity(
                            Intent(getContext(), ShopDetailActivity::class.java).putExtra(
                                "shopId",
                                item.id
                            )
                        )
                    }
                })

            }
        }
        // Categories are requested only here. If that request fails, the category dialog is never
        // built.
        getV().findViewById<ListView>(R.id.myacount_detail).adapter = adapter
        //获取分类数据
        getCategoryList()
    }

    /**
     * Each time the page becomes visible after initMyViews has run, it reloads the list and
     * refreshes the address label from MyApplication.defaultAddress.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && mSwitch) {
            if (isFirstVisible!!) {
                isFirstVisible = false
            }

            getRefreshData()
            getV().findViewById<TextView>(R.id.tv_business_address).text =
                MyApplication.defaultAddress
        }
        // Runs on every call, visible or not, so the area options follow the current default city.
        getAreaList()
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        super.onResume()
        getV().findViewById<TextView>(R.id.tv_business_address).text =
            MyApplication.defaultAddress
        // Two separate refresh signals are checked. One is a stored "refreshBussness" preference,
        // reset to false once consumed. The other is the in-memory MyApplication flag. If both are
        // set, loadDataTask runs twice.
        if (SPUtils.contains(context, "refreshBussness")) {
            val isRefresh = SPUtils.get(context, "refreshBussness", false) as Boolean
            if (isRefresh) {
                resetParams()
                SPUtils.put(context, "refreshBussness", false)
                //刷新数据
                loadDataTask()
            }
        }
        if (MyApplication.isNeedRefreshBussinessData) {
            MyApplication.isNeedRefreshBussinessData = false
            resetParams()
            //刷新数据
            loadDataTask()
        }
        // Areas are fetched again on every resume, so a changed default city shows up in the area
        // dialog.
        getAreaList()

    }

    /**
     * 重置查询条件
     */
    private fun resetParams() {
        // Moves the dialogs back to their first entry. That entry is the placeholder with a null
        // id, provided the lists have loaded, so dialog state matches the cleared areaId and
        // industryId.
        areaFilter?.selectedPosition = 0
        classFilter?.selectedParentId =
            categoryData?.get(0)?.id
        getV().findViewById<TextView>(R.id.db_shop_one).text = "全部分类"
        getV().findViewById<TextView>(R.id.db_shop_two).text = "位置"
        areaId = null
        industryId = null
        // Clearing the feature selection matches redPacketEnabled and boutiqueEnabled being set to
        // false below.
        featureFilter?.select?.clear()
        redPacketEnabled = false
        boutiqueEnabled = false
        // Page 1, so the loadDataTask that callers run next starts from the first page.
        pageNumber = 1
    }

    /**
     * Pull-to-refresh and load-more both call loadDataTask. The request sends whatever pageNumber
     * holds at that moment.
     */
    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

    /**
     * Shows a progress dialog, queries with every current filter field and switches back to the UI
     * thread for either outcome, because both callbacks touch views. If the fragment has no
     * activity when the response arrives, the whole UI block is skipped.
     */
    private fun loadDataTask() {
        showProgessDialog(true)
        Api.getShopList(
            pageNumber,
            areaId,
            industryId,
            boutiqueEnabled,
            recommendEnabled,
            redPacketEnabled,
            object : Cback<ShopListEntity> {
                override fun onSuccess(data: ShopListEntity) {
                    activity?.runOnUiThread(Runnable {
                        stopRefreshAndLoad()
                        dialogCancel()
                        updateData(data.data as ArrayList<ShopListEntity.DataBean>)
                        // The empty-state layout depends on dataLists after updateData, so it
                        // appears only when the list holds no shops at all.
                        if (dataLists.size > 0) {
                            getV().findViewById<RelativeLayout>(R.id.layout_no_shop).visibility =
                                View.GONE
                        } else {
                            getV().findViewById<RelativeLayout>(R.id.layout_no_shop).visibility =
                                View.VISIBLE
                        }
                    })
                }

                // On error the list stays as it was. Only the refresh indicators and the progress
                // dialog are stopped, and the message is shown.
                override fun onErr(errCode: String, errorDesc: String) {
                    activity?.runOnUiThread(Runnable {
                        stopRefreshAndLoad()
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    })
                }
            })
    }

    /**
     * Puts an "all categories" entry with a null id first, so picking it clears the category
     * filter. The server entries follow, appended to categoryData, which is created on the first
     * success.
     */
    private fun getCategoryList() {
        Api.getCategoryList(null, object : Cback<CategoryListEntity> {
            override fun onSuccess(data: CategoryListEntity) {

                activity?.runOnUiThread(Runnable {
                    val allEntry = CategoryList()
                    allEntry.id = null
                    allEntry.name = "全部分类"
                    if (categoryData == null) {
                        categoryData = ArrayList()
                    }
                    categoryData!!.add(allEntry)
                    categoryData!!.addAll(data.data!!)
                })
            }

            // Failures are ignored. categoryData then stays null, and tapping the category header
            // does nothing.
            override fun onErr(errCode: String, errorDesc: String) {

            }
        })
    }

    private fun getAreaList() {
        Api.getAreaList(MyApplication.defaultCityId, object : Cback<AreaEntity> {
            override fun onSuccess(data: AreaEntity) {
                activity?.runOnUiThread(Runnable {
                    val bean = AreaEntity.DataBean()
                    bean.id = null
                    bean.name = "位置"
                    if (areaData == null) {
                        areaData = ArrayList()
                    }
                    // Clearing before refilling keeps exactly one placeholder plus the latest
                    // areas, however often this runs.
                    areaData!!.clear()
                    areaData!!.add(bean)
                    areaData!!.addAll(data.data!!)
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {

            }
        })
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.tv_shop_search -> startActivity(Intent(getContext(), SearchActivity::class.java))
                R.id.tv_business_address -> {
                    startActivityForResult(
                        Intent(
                            getContext(),
                            SelectAddressActivity::class.java
                        ), 0
                    )

                }
                // The feature dialog needs no preloaded data, so it is built on the first tap
                // whenever an activity is attached.
                R.id.layout_filter -> {
                    if (featureFilter == null && activity != null) {
                        featureFilter = initFeatureFilter()
                    }
                    if (activity != null) {
                        featureFilter?.show(activity!!.supportFragmentManager, "three")
                    }

                }
                R.id.layout_address -> {
                    // Built only once areaData has arrived. Until then areaFilter stays null, and
                    // the safe call below makes the tap do nothing.
                    if (areaFilter == null && areaData != null && activity != null) {
                        areaFilter = initAreaFilter()
                    }
                    if (activity != null) {
                        areaFilter?.show(activity!!.supportFragmentManager, "two")
                    }
                }
                R.id.layout_all -> {
                    // Same rule for categories: no dialog until categoryData has loaded, so early
                    // taps are ignored.
                    if (classFilter == null && categoryData != null && activity != null) {
                        classFilter = initClassFilter()
                    }
                    if (activity != null) {
                        classFilter?.show(activity!!.supportFragmentManager, "all")
                    }
                }
            }
        }
    }


    /**
     * 初始化分类筛选弹窗
     */
    private fun initClassFilter(): ShopAllFilterDialog {
        //top
        val top = DensityUtils.dp2px(getContext(), 98f)
        // The dialog receives the layout_drop view, plus a "top" offset of 98dp converted to
        // pixels through its arguments.
        val classFilter = ShopAllFilterDialog(getV().findViewById(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", top)
        classFilter.arguments = bundle
        //设置数据源
        classFilter.parentData = categoryData!!
        // "show" and "dismiss" are open and close events that only recolor the header and flip the
        // arrow. Any other string is a category id, and an empty string means all categories.
        classFilter.listener = object : ResponseListenerStr<String> {
            override fun response(data: String, name: String?) {
                // A non-empty name replaces the header text, so the chosen category appears in
                // place of "全部分类".
                if (!name.isNullOrEmpty()) {
                    //修改筛选条件名称
                    getV().findViewById<TextView>(R.id.db_shop_one).text = name
                }

                when (data) {
                    "show" -> {
                        getV().findViewById<TextView>(R.id.db_shop_one)
                            .setTextColor(
                                resources
                                    .getColor(R.color.colorAccent)
                            )
                        getV().findViewById<ImageView>(R.id.iv_all_filter)
                            .setImageResource(R.mipmap.post_moreup_icon)

                    }
                    "dismiss" -> {
                        getV().findViewById<TextView>(R.id.db_shop_one)
                            .setTextColor(
                                resources
                                    .getColor(R.color.black2c3036)
                            )
                        getV().findViewById<ImageView>(R.id.iv_all_filter)
                            .setImageResource(R.mipmap.post_more_icon)

                    }
                    else -> {
                        getV().findViewById<TextView>(R.id.db_shop_one)
                            .setTextColor(
                                resources
                                    .getColor(R.color.black2c3036)
                            )
                        getV().findViewById<ImageView>(R.id.iv_all_filter)
                            .setImageResource(R.mipmap.post_more_icon)

                        // An empty string becomes null, so the request then carries no category at
                        // all.
                        industryId = if (data.isEmpty()) null else data
                        //筛选数据
                        pageNumber = 1
                        // Old shops are cleared and paging restarts at 1 before the filtered
                        // request is sent. recommendEnabled is also turned off for it.
                        dataLists.clear()
                        recommendEnabled = false
                        loadDataTask()
                    }
                }
            }

        }
        return classFilter
    }

    /**
     * 位置筛选弹窗
     */
    private fun initAreaFilter(): SingleAreaFilterDialog {
        //top
        val top = DensityUtils.dp2px(getContext(), 98f)
        // Built the same way as the category dialog, but fed from areaData.
        val areaFilter = SingleAreaFilterDialog(getV().findViewById(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", top)
        areaFilter.arguments = bundle
        //设置数据源
        areaFilter.data = areaData!!
        // Same protocol as the category listener. A name replaces the "位置" header, and any value
        // other than "show" or "dismiss" is an area id.
        areaFilter.listener = object : ResponseListenerStr<String> {
            override fun response(data: String, name: String?) {
                if (!name.isNullOrEmpty()) {
                    //修改筛选条件名称
                    getV().findViewById<TextView>(R.id.db_shop_two).text = name
                }
                when (data) {
                    "show" -> {
                        getV().findViewById<TextView>(R.id.db_shop_two)
                            .setTextColor(
                                resources
                                    .getColor(R.color.colorAccent)
                            )
                        getV().findViewById<ImageView>(R.id.iv_two_filter)
                            .setImageResource(R.mipmap.post_moreup_icon)

                    }
                    "dismiss" -> {
                        getV().findViewById<TextView>(R.id.db_shop_two)
                            .setTextColor(
                                resources
                                    .getColor(R.color.black2c3036)
                            )
                        getV().findViewById<ImageView>(R.id.iv_two_filter)
                            .setImageResource(R.mipmap.post_more_icon)

                    }
                    else -> {
                        getV().findViewById<TextView>(R.id.db_shop_two)
                            .setTextColor(
                                resources
                                    .getColor(R.color.black2c3036)
                            )
                        getV().findViewById<ImageView>(R.id.iv_two_filter)
                            .setImageResource(R.mipmap.post_more_icon)

                        // An empty id clears the area filter. Otherwise the id is sent unchanged
                        // to the shop list request.
                        areaId = if (data.isEmpty()) null else data
                        //筛选数据
                        pageNumber = 1
                        // The list is emptied and paging restarts before reloading, so only shops
                        // from the chosen area remain.
                        dataLists.clear()
                        recommendEnabled = false
                        loadDataTask()
                    }
                }
            }

        }
        return areaFilter
    }

    /**
     * 特色筛选弹窗
     */
    private fun initFeatureFilter(): SingleListFilterDialog {
        //top
        val top = DensityUtils.dp2px(getContext(), 98f)
        val featureFilter = SingleListFilterDialog(getV().findViewById(R.id.layout_drop))
        val bundle = Bundle()
        bundle.putInt("top", top)
        featureFilter.arguments = bundle
        // Unlike the other two listeners, this one gets no name. It treats every value other than
        // "show" as closing, so each close reloads the list from the current selection.
        featureFilter.listener = object : ResponseListener<String> {
            override fun response(data: String) {
                when (data) {
                    "show" -> {
                        getV().findViewById<TextView>(R.id.db_shop_three)
                            .setTextColor(
                                resources
                                    .getColor(R.color.colorAccent)
                            )
                        getV().findViewById<ImageView>(R.id.iv_three_filter)
                            .setImageResource(R.mipmap.post_moreup_icon)

                    }
                    else -> {
                        // Selection 1 sets the red-packet flag and 2 sets the boutique flag. Both
                        // can be on at once, and an empty selection turns both off.
                        getV().findViewById<TextView>(R.id.db_shop_three)
                            .setTextColor(
                                resources
                                    .getColor(R.color.black2c3036)
                            )
                        getV().findViewById<ImageView>(R.id.iv_three_filter)
                            .setImageResource(R.mipmap.post_more_icon)
                        //红包抵现
                        redPacketEnabled = featureFilter.select.contains(1)
                        //精品街
                        boutiqueEnabled = featureFilter.select.contains(2)

                        //筛选数据
                        pageNumber = 1
                        // As with the other filters, the list is emptied and paging restarts
                        // before the filtered request is sent.
                        dataLists.clear()
                        recommendEnabled = false
                        loadDataTask()
                    }
                }
            }

        }
        return featureFilter
    }

}
