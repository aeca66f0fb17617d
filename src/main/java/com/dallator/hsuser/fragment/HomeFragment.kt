/*
 * Builds the home screen: a shop list whose ListView header holds an image banner, a paged icon
 * grid, four theme images and a scrolling red-packet message line. setContentView sets up the
 * location client, fits the title bar to the status bar, fires three icon requests by type and
 * then checks GPS. initMyViews inflates the header and binds the list adapter. Each Api callback
 * moves back to the UI thread through runOnUiThread before it touches views, and every icon tap,
 * from any source, is routed through setJumpType. A location fix writes lat/lnt and the address
 * into MyApplication, clears dataLists, resets pageNumber to 1 and reloads the shops; the same
 * reset runs when the fragment becomes visible and when it resumes with a changed address.
 */
package com.dallator.hsuser.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.HomeShopListActivity
import com.dallator.hsuser.activity.IntegrationCenterActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.PublicH5Activity
import com.dallator.hsuser.activity.RedPacketActivity
import com.dallator.hsuser.activity.SearchActivity
import com.dallator.hsuser.activity.SearchShopActivity
import com.dallator.hsuser.activity.SelectAddressActivity
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.activity.ShopListActivity
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.HomeGridViewAdapter
import com.dallator.hsuser.adapter.HomeViewPagerAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeFragment
import com.dallator.hsuser.entity.IconEntity
import com.dallator.hsuser.entity.RedPacketEventEntity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.DensityUtils
import com.dallator.hsuser.utils.GlideImageLoader
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import com.dallator.hsuser.view.VerticalScrollTextView
import com.dallator.hsuser.zxing.activity.CaptureActivity
import com.youth.banner.Banner
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener

/**
 * 主页
 */
class HomeFragment : BaseSwipeFragment<ShopListEntity.DataBean>(), View.OnClickListener {

    /**
     * GridView、ViewPager、Banner相关
     */
    private lateinit var headerView: View
    /**
     * Type keys for getIconByType. getBanner compares the type it requested against these indexes
     * to choose the banner, grid or theme branch, so the order must stay 0 banner, 1 icon, 2
     * theme.
     */
    private val iconType = arrayListOf("BANNER", "ICON", "THEME")
    /**
     * Filled from the BANNER reply in the same order as that reply's icons list, which is what
     * lets a banner click position index that list.
     */
    private var bannerImages = mutableListOf<String>()
    /**
     * Icons per grid page. initGrid divides by it to get the page count and multiplies by it to
     * map a tapped cell back into mGridData.
     */
    private val pageSize = 10 //每页显示个数
    /**
     * The whole ICON reply, shared by all page adapters; each HomeGridViewAdapter gets the full
     * list plus its own page index and pageSize.
     */
    private var mGridData: List<IconEntity.DataBean> = mutableListOf()
    /**
     * Set only in initGrid; for example, 23 icons give 3 pages.
     */
    private var pageCount: Int = 0
    /**
     * One GridView per page, handed as a list to HomeViewPagerAdapter.
     */
    private var mPagerList = mutableListOf<View>()//存放ViewPagerItem

    /**
     * 百度地图定位相关
     */
    var mLocationClient: LocationClient? = null

    /**
     * Request code for the permission batch asked in showGPSContacts and matched in
     * onRequestPermissionsResult.
     */
    private val BAIDU_LOCATION_PERMISSIONS = 100

    /**
     * Request code for the system location settings screen; onActivityResult matches it to retry
     * showGPSContacts.
     */
    private val LOCATION_SETTINGS_CODE = 1315//开启GPS权限

    /**
     * 扫码相关
     */
    private val MY_REQUEST_CAMERA = 2

    /**
     * The order matters: the location client is built first because showGPSContacts at the end may
     * call start on it. The three icon requests are asynchronous, so their replies can arrive in
     * any order.
     */
    override fun setContentView() {
        initLocationClient()
        setV(inflater.inflate(R.layout.fragment_home_page, null, false))//这里要主要切换布局
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.home_swipelayout)
        alwaysRefresh = true
        mSwitch = true
        //获取标题栏高度
        var statusHeight = ScreenUtils.getStatusHeight(context)
        var params = v.findViewById<RelativeLayout>(R.id.home_title).getLayoutParams();//拿到rl的布局属性
        // The title bar grows by the status bar height, and the same amount becomes its top
        // padding, so its content sits below the status bar: a 48px bar under a 24px status bar
        // becomes 72px tall with 24px of top padding.
        params.height += statusHeight;//高度在代码中可以完成
        v.findViewById<RelativeLayout>(R.id.home_title).setLayoutParams(params);//给rl重新设置属性
        var dp16 = DensityUtils.dp2px(context, 16f)
        // The side padding is 16dp converted to pixels for this screen's density.
        v.findViewById<RelativeLayout>(R.id.home_title).setPadding(dp16, statusHeight, dp16, 0)
        /**
         * 获取banner，iconType[0]是banner，iconType[1]是icon，iconType[2]是theme
         */
        getBanner(iconType[0])
        getBanner(iconType[1])
        getBanner(iconType[2])

        /**
         * 根据经纬度区域搜索,切换城市时也会调用它
         */
        Utils.areaSearch(MyApplication.defaultCityName)

        //定位目前的位置
        showGPSContacts()
    }

    /**
     * Inflates the list header and sets the shop adapter. The banner, grid, theme and marquee
     * views are filled later by the getBanner and redPacketEvent callbacks, which read headerView
     * and so rely on it being assigned here.
     */
    override fun initMyViews() {
        headerView = inflater.inflate(R.layout.home_header, null, false)

        /**
         * 设置动态布局，相当于ListView的header,这些动态布局要加在header里面
         */
        v.findViewById<ListView>(R.id.listview).addHeaderView(headerView)

        // Binds one shop row per dataLists item; the views are looked up with findViewById on
        // every bind.
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(context, dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                var convertView: View = helper.convertView
                // The logo is center-cropped and then rounded by GlideRoundTransform with 3 as its
                // argument; the same default image covers both loading and failure.
                Glide.with(context).load(item.logo)
                        .placeholder(R.mipmap.other_iocn_defaulttu)
                        .error(R.mipmap.other_iocn_defaulttu)
                        .transform(CenterCrop(context), GlideRoundTransform(context, 3))
                        .into(convertView.findViewById<ImageView>(R.id.iv_home_shop_icon))

                /**
                 * 设置店名
                 */
                convertView.findViewById<TextView>(R.id.tv_home_shop_name).text = item.name

                /**
                 * 精品店铺标签设置
                 */
                if (item.isBoutiqueEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.VISIBLE
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.GONE
                }

                /**
                 * 优惠标签设置
                 */
                if (item.isRedPacketEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.VISIBLE
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.GONE
                }

                /**
                 * 营业状态设置
                 */
                if (item.isOpen) {
                    // The status view is shown only when the shop is not open. It is hidden with
                    // INVISIBLE, so the row keeps its space, unlike the two tags above, which use
                    // GONE.
                    convertView.findViewById<TextView>(R.id.tv_home_open).visibility = View.INVISIBLE
                } else {
                    convertView.findViewById<TextView>(R.id.tv_home_open).visibility = View.VISIBLE
                }

                /**
                 * 产品分类及人均消费设置
                 */
                convertView.findViewById<TextView>(R.id.tv_shop_perCapita).text = "${item.industryName}   |  人均:￥${item.perCapita}/人"

                /**
                 * 距离
                 */
                convertView.findViewById<TextView>(R.id.tv_home_shop_instance).text = Utils.decimalDistance(item.instance)
                /**
                 * 地址
                 */
                convertView.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address
                /**
                 * 描述
                 */
                convertView.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro
                // A new listener is set on each bind, so a recycled row always opens the shop it
                // currently shows, passing that shop's id as shopId.
                convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(context, ShopDetailActivity::class.java).putExtra("shopId", item.id))
                    }
                })
            }
        }

        // All four header controls share the fragment's onClick, which switches on the view id.
        v.findViewById<TextView>(R.id.tv_home_address).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.iv_home_search).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.iv_home_scan).setOnClickListener(this)
        v.findViewById<RelativeLayout>(R.id.layout_to_more).setOnClickListener(this)
        v.findViewById<ListView>(R.id.listview).adapter = adapter

        // The red-packet messages are requested once here, using whatever lat/lnt MyApplication
        // holds at this moment.
        redPacketEvent()

    }

    /**
     *下拉刷新，加载最新数据
     */
    override fun getRefreshData() {
        // Reloads through loadDataTask, which ends the refresh animation when a successful reply
        // arrives.
        loadDataTask()
    }

    /**
     * 上拉加载更多数据，这里不请求网络，只停止加载动画
     */
    override fun getLoadMoreData() {
        // Load more sends no paging request. pageNumber is set to 1 in this class but never
        // advanced.
        stopRefreshAndLoad()
    }

    override fun initArguments() {
    }

    /**
     * Each time the fragment becomes visible, the list is emptied, redrawn empty and fetched again
     * from page 1 at the current MyApplication coordinates.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            dataLists.clear()
            pageNumber = 1
            adapter?.notifyDataSetChanged()
            loadDataTask()
        }
    }

    override fun onResume() {
        super.onResume()
        // isNeedRefreshAddress is a one-shot flag. It is cleared here after the address text, the
        // area search and the list reload are redone, so the next resume skips this block.
        if (MyApplication.isNeedRefreshAddress) {
            v.findViewById<TextView>(R.id.tv_home_address).text = MyApplication.defaultAddress
            Utils.areaSearch(MyApplication.defaultCityName)
            MyApplication.isNeedRefreshAddress = false
            dataLists.clear()
            pageNumber = 1
            adapter?.notifyDataSetChanged()
            loadDataTask()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //选择定位地址
            R.id.tv_home_address -> {
                // The address picker is started for a result with request code 0; onActivityResult
                // in this class has no branch for 0.
                startActivityForResult(Intent(context, SelectAddressActivity::class.java), 0)
            }
            //搜索
            R.id.iv_home_search -> {
                startActivity(Intent(context, SearchActivity::class.java))
            }
            //扫码
            R.id.iv_home_scan -> {
                // 申请权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From M on, the scanner needs both camera and storage at runtime. If either
                    // is missing, both are requested under MY_REQUEST_CAMERA, and
                    // onRequestPermissionsResult opens the scanner once both are granted. Below M
                    // it opens directly.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // 调用扫码
                        startActivity(Intent(context, CaptureActivity::class.java))
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_REQUEST_CAMERA)
                    }
                } else {
                    // 调用扫码
                    startActivity(Intent(context, CaptureActivity::class.java))
                }
            }
            //全部商家
            R.id.layout_to_more -> {
                startActivity(Intent(context, ShopListActivity::class.java))
            }

        }
    }

    /**
     * 初始化GridView
     * Note:记得在拿到数据后再调该函数哦
     */
    fun initGrid() {
        // The page count rounds up so a partial last page still gets a grid: 23 icons with
        // pageSize 10 give ceil(2.3) = 3 pages holding 10, 10 and 3 icons.
        pageCount = Math.ceil((mGridData.size * 1.0 / pageSize)).toInt()//获取页数
        for (i in 0 until pageCount) { //一个ViewPager页里的一个GridView
            // Inflating with the ViewPager as parent and attach set to false gives the grid its
            // layout params without adding it to the pager yet.
            val gridView = inflater.inflate(R.layout.home_gridview, headerView.findViewById<ViewPager>(R.id.grid_viewpager), false) as GridView
            gridView.adapter = HomeGridViewAdapter(context, mGridData, i, pageSize)
            mPagerList.add(gridView) //把这个gridView添加到pagerdList里面
            gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The cell position is local to its page, so the page offset is added back:
                    // page i = 2 with position 1 maps to mGridData[21].
                    setJumpType(mGridData[i * pageSize + position])
                }
            }
        }
        // The pager adapter is replaced with one over mPagerList, which holds every grid this
        // method has added.
        headerView.findViewById<ViewPager>(R.id.grid_viewpager).adapter = HomeViewPagerAdapter(mPagerList)
    }

    /**
     * 对icon、banner、theme进行跳转
     */
    fun setJumpType(iconEntity: IconEntity.DataBean) {
        // Routes on the server's jump_type. Depending on the type, content carries a category, a
        // search key or a URL, and a type not listed here does nothing.
        when (iconEntity.jump_type) {
        //商家列表，带content和title
            "CATA_LIST" ->
                startActivity(Intent(context, HomeShopListActivity::class.java)
                        .putExtra("title", iconEntity.title)
                        .putExtra("content", iconEntity.content)
                        .putExtra("CATA_LIST", "CATA_LIST"))
        //优惠活动
            "HBSHOP_LIST" ->
                startActivity(Intent(context, HomeShopListActivity::class.java)
                        .putExtra("title", iconEntity.title)
                        .putExtra("content", iconEntity.content)
                        .putExtra("redPacketEnabled", "true")
                );
        //搜索结果
            "SEARCH_RESULT" ->
                startActivity(Intent(context, SearchShopActivity::class.java)
                        .putExtra("key", iconEntity.content))
        //H5页面
            "W_LINK" ->
                startActivity(Intent(context, PublicH5Activity::class.java)
                        .putExtra("url", iconEntity.content)
                        .putExtra("title", iconEntity.title))
        //我的积分
            "MY_JFEN" ->
                if (MyApplication.userInfo == null) {
                    // Points and red packets need a logged-in user; when MyApplication.userInfo is
                    // null, the tap goes to login instead.
                    startActivity(Intent(context, LoginActivity::class.java))
                } else {
                    startActivity(Intent(context, IntegrationCenterActivity::class.java))
                }
        //我的红包
            "MY_HBAO" ->
                if (MyApplication.userInfo == null) {
                    startActivity(Intent(context, LoginActivity::class.java))
                } else {
                    startActivity(Intent(context, RedPacketActivity::class.java))
                }
        }
    }

    /**
     * 获取Banner
     */
    private fun getBanner(iconTypeStr: String) {
        // One call per type. The reply handler branches on the requested iconTypeStr, not on
        // anything in the reply itself.
        Api.getIconByType(iconTypeStr, object : Cback<IconEntity> {
            override fun onSuccess(data: IconEntity) {
                // activity is null once the fragment is detached, so a late reply is dropped
                // instead of touching views.
                activity?.runOnUiThread({
                    if (data.data != null) {

                        var icons = data.data
                        // An empty list is handled like null: nothing in the header changes.
                        if (icons != null && icons.size > 0) {
                            if (iconTypeStr == iconType[0]) {
                                var size = icons!!.size
                                for (index in 0 until size) {
                                    bannerImages.add(icons!![index].img_url)
                                }
                                // The banner auto-advances every 3000 ms, loads its images through
                                // GlideImageLoader and starts at once; onStart and onStop later
                                // resume and pause its auto play.
                                headerView.findViewById<Banner>(R.id.banner).
                                        setBannerStyle(6)
                                        .setBannerStyle(1)
                                        .setBannerAnimation(Transformer.ZoomOutSlide)
                                        .setImages(bannerImages)
                                        .setDelayTime(3000)
                                        .setImageLoader(GlideImageLoader())
                                        .setOnBannerListener(object : OnBannerListener {
                                            override fun OnBannerClick(position: Int) {
                                                // The banner position indexes the same icons
                                                // list its images came from, so a click jumps to the
                                                // entry it shows.
                                                setJumpType(icons!![position])
                                            }
                                        })
                                        .start()
                            } else if (iconTypeStr == iconType[1]) {
                                // mGridData must be assigned before initGrid, which reads it for
                                // both the page count and the page adapters.
                                mGridData = icons
                                initGrid()
                            }

                            // Theme is checked in a separate if, but only one branch can run,
                            // because iconTypeStr equals exactly one key.
                            if (iconTypeStr == iconType[2]) {
                                var themeImageViews: ArrayList<ImageView> = arrayListOf(
                                        headerView.findViewById(R.id.iv_theme_one),
                                        headerView.findViewById(R.id.iv_theme_two),
                                        headerView.findViewById(R.id.iv_theme_three),
                                        headerView.findViewById(R.id.iv_theme_four)
                                )
                                // At most four themes are shown, one per fixed image view: 6 icons
                                // fill all four and the rest are ignored, while 2 icons fill the
                                // first two and leave the other two untouched.
                                for (index in 0 until if (icons.size > 4) 4 else icons.size) {
                                    Glide.with(context).load(icons[index].img_url ?: "")
                                            .placeholder(R.mipmap.other_iocn_defaulttu)
                                            .error(R.mipmap.other_iocn_defaulttu)
                                            .into(themeImageViews[index])
                                    // Each listener captures its own index, so every theme image
                                    // jumps to the icon it displays.
                                    themeImageViews[index].setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            setJumpType(icons[index])
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                activity?.runOnUiThread({
                    // Failures show the server's code and text through the base class's
                    // showErrMsg.
                    showErrMsg(errCode, errorDesc)
                })
            }

        })
    }

    /**
     * 加载商家列表信息
     */
    private fun loadDataTask() {
        // The log tag carries only the latitude.
        Log.v("+++++loadDataTask", MyApplication.lat.toString())
        // The third argument is passed as empty. The coordinates are read from MyApplication as
        // strings, so they are whatever the last location fix, or the initial value, left there.
        Api.getShopList(MyApplication.lat.toString(), MyApplication.lnt.toString(), "", object : Cback<ShopListEntity> {
            override fun onSuccess(data: ShopListEntity) {
                activity?.runOnUiThread({
                    // The animation stops before the list changes, so a pull refresh ends as soon
                    // as a successful reply arrives.
                    stopRefreshAndLoad()//停止加载动画
                    if (data.data != null) {
                        // New shops are appended after whatever dataLists already holds; callers
                        // that want a fresh list clear it and reset pageNumber first.
                        dataLists.addAll(data.data)
                    }
                    adapter?.notifyDataSetChanged()
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                activity?.runOnUiThread({
                    showErrMsg(errCode, errorDesc)
                })
            }
        })
    }

    /**
     * 获取红包事件
     */
    private fun redPacketEvent() {
        // Like the shop list, this uses the MyApplication coordinates as they stand at call time.
        Api.redPacketEvent(MyApplication.lat.toString(), MyApplication.lnt.toString(), object : Cback<RedPacketEventEntity> {
            override fun onSuccess(data: RedPacketEventEntity) {
                activity?.runOnUiThread({
                    if (data.data != null) {
                        var spanList = ArrayList<Spanned>()
                        for (item in data.data) {
                            // Each message is wrapped in a font tag with a fixed color and parsed
                            // into a Spanned for the scrolling view.
                            spanList.add(Html.fromHtml("<font color='#ff282c33'>${item.msg}</font>"))
                        }
                        headerView.findViewById<VerticalScrollTextView>(R.id.marquee_tv)
                                .setList(spanList)
                        headerView.findViewById<VerticalScrollTextView>(R.id.marquee_tv).setItemOnClickListener(object : VerticalScrollTextView.ItemOnClickListener {
                            override fun onClick(position: Int, textView: Spanned?) {
                                // Every message opens the same red-packet shop list, whichever
                                // position was tapped.
                                startActivity(Intent(context, HomeShopListActivity::class.java)
                                        .putExtra("title", "红包店铺")
                                        .putExtra("redPacketEnabled", "true"))
                            }
                        })
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                activity?.runOnUiThread({

                })
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner opens here only for a MY_REQUEST_CAMERA result that comes back with
        // RESULT_OK.
        if (requestCode == MY_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // 调用扫码
            startActivity(Intent(context, CaptureActivity::class.java))
        }
        // Back from the location settings: location starts once GPS has been switched on there.
        if (requestCode == LOCATION_SETTINGS_CODE && (context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSContacts()
        }
    }

    /**
     * 定位
     */
    private fun initLocationClient() {
        //定位监听器
        val locationListener = MyHomeLocationListener()
        // The client is only configured here; locating begins when showGPSContacts or
        // onRequestPermissionsResult calls start.
        mLocationClient = LocationClient(context)
        val option = LocationClientOption()
        // High accuracy with GPS on. Fixes come back in bd09ll coordinates, and those are the
        // values MyApplication.lat and lnt then hold.
        option.locationMode = com.baidu.location.LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true //可选，设置是否使用gps，默认false
        option.coorType = "bd09ll"// 此处设置BD09ll 百度经纬度坐标 gcj02 国测局坐标
        option.setScanSpan(0) //可选，设置发起定位请求的间隔，int类型，单位ms
        // Address, location description and the POI list are requested because onReceiveLocation
        // reads city, district, street, streetNumber and poiList from each fix.
        option.setIsNeedAddress(true) //可选，设置是否需要地址信息，默认不需要
        option.setIsNeedLocationDescribe(true) //可选，设置是否需要地址描述
        option.setNeedDeviceDirect(false) //可选，设置是否需要设备方向结果
        option.isLocationNotify = false //可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true) //可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.setIsNeedLocationPoiList(true) //可选，设置是否需要POI结果
        option.SetIgnoreCacheException(false) //可选，默认false，设置是否收集CRASH信息，默认收集
        option.setIsNeedAltitude(false) //可选，设置是否需要海拔高度信息，默认不需要，除基础定位版本都可用
        mLocationClient?.setLocOption(option)
        // The listener is an inner class, so each fix can reach this fragment's views, dataLists
        // and adapter.
        mLocationClient?.registerLocationListener(locationListener)
    }

    //定位回调
    private inner class MyHomeLocationListener : BDLocationListener {
        override fun onReceiveLocation(location: BDLocation) {
            // Any exception here is caught and printed, so the list reload below is skipped for
            // that fix; an empty poiList falls back to the built address.
            try {
                // The coordinates are written to MyApplication first, so later loadDataTask and
                // redPacketEvent calls use them even when the address part below throws.
                MyApplication.lat = location.latitude
                MyApplication.lnt = location.longitude
                if (location.city != null) {
                    // Inside this check location.city is already non-null, so the area search gets
                    // the located city rather than the default.
                    Utils.areaSearch(location.city ?: MyApplication.defaultCityName)
                    // The first POI name is preferred as the display address. Without one, the
                    // address is built by joining city, district, street and street number.
                    if (!location.poiList.isNullOrEmpty() && location.poiList[0].name != null) {
                        MyApplication.defaultAddress = location.poiList[0].name
                        v.findViewById<TextView>(R.id.tv_home_address).setText(MyApplication.defaultAddress)
                    } else {
                        MyApplication.defaultAddress = location.city + location.district + location.street + location.streetNumber
                        v.findViewById<TextView>(R.id.tv_home_address).setText(MyApplication.defaultAddress)
                    }
                }
                //回调请求列表
                dataLists.clear()
                // The list is reset and refetched on every fix, including fixes that returned no
                // city.
                pageNumber = 1
                adapter?.notifyDataSetChanged()
                loadDataTask()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The scanner opens once both camera and storage were granted.
        if (requestCode == MY_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startActivity(Intent(context, CaptureActivity::class.java))
        }
        if (requestCode == BAIDU_LOCATION_PERMISSIONS) {
            // For the location batch, only ACCESS_FINE_LOCATION decides the branch. When it is not
            // granted, the client is started directly. When it is granted, showGPSContacts runs
            // again, checks GPS and, now that it holds the permission, starts the client.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //点击获取定位经纬度
                mLocationClient?.start()
            } else {
                showGPSContacts()
            }
        }
    }

    /**
     * The entry point for locating. With GPS off, it sends the user to the system location
     * settings for a result. With GPS on, it checks fine location on M and above and either asks
     * for it or starts the client.
     */
    private fun showGPSContacts() {
        val locManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

        val gpsEnabled = locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)

        if (gpsEnabled) {
            //申请定位权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Several permissions are asked together under BAIDU_LOCATION_PERMISSIONS, and
                    // onRequestPermissionsResult handles the reply.
                    requestPermissions(
                            arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.SYSTEM_ALERT_WINDOW),
                            BAIDU_LOCATION_PERMISSIONS)
                } else {
                    //点击获取定位经纬度
                    mLocationClient?.start()
                }
            } else {
                //点击获取定位经纬度
                mLocationClient?.start()
            }
        } else {
            // After the message, the settings screen opens; onActivityResult calls back here only
            // if GPS is on when the user returns.
            showMessage("系统检测到未开启GPS定位服务,请开启")
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            startActivityForResult(intent, LOCATION_SETTINGS_CODE)
        }
    }

    override fun onStart() {
        /**
         * 设置图片轮播
         */
        super.onStart()
        // Auto play resumes each time the fragment starts, paired with the pause in onStop, so the
        // banner does not advance while the fragment is stopped.
        headerView.findViewById<Banner>(R.id.banner).startAutoPlay()
    }

    override fun onStop() {
        /**
         * 结束图片轮播
         */
        super.onStop()
        headerView.findViewById<Banner>(R.id.banner).stopAutoPlay()
    }

    override fun onDestroy() {
        // Stopping the client here ends locating for this fragment before the base teardown runs.
        mLocationClient?.stop()
        super.onDestroy()
    }
}
