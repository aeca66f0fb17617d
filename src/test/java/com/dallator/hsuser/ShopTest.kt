/*
 * Exercises the home page, address choice, GPS prompt, code scanner, business tab, full shop list
 * and search against the test backend and a scripted device position. openMain goes from the
 * launcher through the welcome screen to the main screen, so tests see the start-up requests the
 * app really makes. Place settings live in MyApplication statics that the screens change, so
 * resetPlace restores the fallback city and point and clears any device position after each test.
 * The list helpers read rows built fresh from the adapter and skip header views, so their indices
 * count shops only.
 */
package com.dallator.hsuser

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.location.LocationManager
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.Poi
import com.dallator.hsuser.activity.HomeShopListActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.activity.SearchActivity
import com.dallator.hsuser.activity.SearchShopActivity
import com.dallator.hsuser.activity.SelectAddressActivity
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.activity.ShopListActivity
import com.dallator.hsuser.activity.WelcomeActivity
import com.dallator.hsuser.dialog.ShopAllFilterDialog
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.dialog.SingleAreaFilterDialog
import com.dallator.hsuser.dialog.SingleListFilterDialog
import com.dallator.hsuser.fragment.BusinessCenterFragment
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import com.dallator.hsuser.zxing.activity.CaptureActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Home page, address, scanner, shop lists with their filters and paging, search. */
@RunWith(RobolectricTestRunner::class)
class ShopTest : AppTest() {

    /**
     * Runs after every test because the city, point, address and refresh flags are static and
     * would otherwise carry into the next test; these values are the ones the app keeps when the
     * device gives no position.
     */
    @After
    fun resetPlace() {
        LocationClient.setDevicePosition(null)
        MyApplication.defaultCityId = "2280"; MyApplication.defaultCityName = "成都市"
        MyApplication.defaultAddress = "泰达时代中心"; MyApplication.lat = 30.663608; MyApplication.lnt = 104.072258
        MyApplication.isNeedRefreshAddress = false; MyApplication.isNeedRefreshBussinessData = false
    }

    /** Starts the app with the location permission granted (the device may still have no position). */
    private fun openMain(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The launcher intent starts the welcome screen, which then hands over to main.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val welcome = launch(WelcomeActivity::class.java, launch).get()
        // Returns the controller rather than the activity so tests can pause and resume main
        // later.
        return launch(MainActivity::class.java, nextStarted(welcome, MainActivity::class.java))
    }

    /**
     * A fresh row from the adapter, with no view to recycle.
     */
    private fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /**
     * Starts after the header views so the names are shops only.
     */
    private fun names(list: ListView) = (list.headerViewsCount until list.adapter.count)
        .map { row(list, it).findViewById<TextView>(R.id.tv_home_shop_name).text.toString() }

    /**
     * i counts shops, so the header count is added back to reach the row.
     */
    private fun distance(list: ListView, i: Int) =
        row(list, list.headerViewsCount + i).findViewById<TextView>(R.id.tv_home_shop_instance).text.toString()

    /**
     * Launches the screen of class cls that from has just started.
     */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T = launch(cls, nextStarted(from, cls)).get()

    @Test
    fun homeShowsEntriesEventsAndShopsNearTheDevice() {
        // Scripted fix for the location client, right at the first shop, with a named place for
        // the home header to show.
        LocationClient.setDevicePosition(BDLocation().apply {
            latitude = 30.6571; longitude = 104.0806; city = "成都市"; poiList = listOf(Poi("春熙路"))
        })
        val main = openMain().get()
        val list = main.findViewById<ListView>(R.id.listview)
        val grid = main.findViewById<ViewPager>(R.id.grid_viewpager)
        val banner = (main.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager)
        val events = main.findViewById<TextView>(R.id.marquee_tv)
        // shops near the fix; a reply to the earlier request from the fallback point may come first
        val near = { names(list).indices.firstOrNull { distance(list, it) == "0m" } }
        waitUntil("home page") {
            near() != null && grid.childCount == 1 && banner.childCount > 0 && events.text.isNotEmpty()
        }
        val k = near()!!
        assertEquals("蜀香老火锅(春熙路店)", names(list)[k])
        assertEquals("春熙路", text(main, R.id.tv_home_address))
        // Distances from the fix for the three nearest shops: the shop at the fix reads 0m, nearer
        // ones in metres, farther ones in kilometres with one decimal.
        assertEquals(listOf("0m", "819m", "2.4km"), (k..k + 2).map { distance(list, it) })
        assertEquals(3, banner.adapter!!.count)
        assertTrue(events.text.contains("领取了"))

        // each entry opens the screen of its jump type
        val icons = grid.getChildAt(0) as GridView
        // Eight entries on the single grid page.
        assertEquals(8, icons.adapter.count)
        // Entry 0 opens the shop list for category 1, titled 美食 (food).
        icons.performItemClick(null, 0, 0)
        val food = nextStarted(main, HomeShopListActivity::class.java)
        assertEquals("1", food.getStringExtra("content")); assertEquals("美食", food.getStringExtra("title"))
        icons.performItemClick(null, 6, 6)
        nextStarted(main, LoginActivity::class.java) // my points, signed out
        // Row 0 is a list header; its theme image opens a search for its keyword.
        click(row(list, 0).findViewById(R.id.iv_theme_one))
        assertEquals("咖啡", nextStarted(main, SearchShopActivity::class.java).getStringExtra("key"))
        // A banner page opens the shop list limited to shops with red packets.
        click(banner.getChildAt(0))
        assertTrue(nextStarted(main, HomeShopListActivity::class.java).hasExtra("redPacketEnabled"))
        // The marquee of recent packet claims opens another shop list, launched further down.
        click(events)
        val packets = nextStarted(main, HomeShopListActivity::class.java)
        // The nearest shop's row sits after the header rows.
        click(row(list, list.headerViewsCount + k))
        assertEquals("s1", nextStarted(main, ShopDetailActivity::class.java).getStringExtra("shopId"))

        // the lists these entries open
        val foodList = launch(HomeShopListActivity::class.java, food).get()
        val packetList = launch(HomeShopListActivity::class.java, packets).get()
        // Both lists load from the backend, so both are waited on.
        waitUntil("entry lists") { foodList.dataLists.size > 0 && packetList.dataLists.size > 0 }
        assertEquals(7, foodList.dataLists.size) // 美食 and its sub-categories
        // The packet list holds exactly the four shops with red packets, in any order.
        assertEquals(setOf("s1", "s3", "s5", "s8"), packetList.dataLists.map { it.id }.toSet())
    }

    @Test
    fun chosenAddressReplacesTheFallbackCityOnHomeAndBusiness() {
        val controller = openMain()
        val main = controller.get()
        val list = main.findViewById<ListView>(R.id.listview)
        assertEquals(30.663608, MyApplication.lat, 0.0) // no position from the device
        assertEquals("成都市", MyApplication.defaultCityName)
        // With no device fix the address label stays empty while the city falls back to its
        // default.
        assertEquals("", text(main, R.id.tv_home_address))

        click(main.findViewById(R.id.tv_home_address))
        val select = open(main, SelectAddressActivity::class.java)
        val places = select.findViewById<ListView>(R.id.address_list)
        // The first level lists cities; picking one swaps the same list to that city's areas.
        waitUntil("cities") { places.adapter.count == 2 }
        places.performItemClick(null, 1, 1) // 绵阳市
        waitUntil("areas") { places.adapter.count == 2 && (places.adapter.getItem(1) as AreaEntity.DataBean).name == "游仙区" }
        // Picking an area ends the screen with RESULT_OK.
        places.performItemClick(null, 1, 1)
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)

        // Pausing and resuming main is what makes it show the chosen area, as the checks right
        // after need.
        controller.pause().resume()
        assertEquals("游仙区", text(main, R.id.tv_home_address))
        waitUntil("shops near 游仙区") { names(list).firstOrNull() == "涪城老灶火锅" }
        // The chosen city's id has replaced 2280.
        assertEquals("2300", MyApplication.defaultCityId)
        // The business tab uses the same chosen area.
        click(main.findViewById(R.id.tab_rbo_jl))
        val shops = main.findViewById<ListView>(R.id.myacount_detail)
        waitUntil("business shops near 游仙区") { names(shops).firstOrNull() == "仙海茶舍" }
        assertEquals("游仙区", text(main, R.id.tv_business_address))
    }

    @Test
    fun locationStartsOnceGpsIsSwitchedOnInTheSettings() {
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS is off at start, so main asks for the location settings.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        LocationClient.setDevicePosition(BDLocation().apply {
            latitude = 30.6571; longitude = 104.0806; city = "成都市"; poiList = listOf(Poi("春熙路"))
        })
        val main = openMain().get()
        var settings = shadowOf(main).nextStartedActivityForResult
        // Other screens may be started for a result first; they are skipped until the location
        // settings request.
        while (settings.intent.action != Settings.ACTION_LOCATION_SOURCE_SETTINGS) settings = shadowOf(main).nextStartedActivityForResult
        assertEquals("", text(main, R.id.tv_home_address))

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Hands main the settings result, now with GPS on; the address then shows once the fix is
        // read.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitUntil("located") { text(main, R.id.tv_home_address) == "春熙路" }
    }

    @Test
    fun scannedShopCodeOpensTheShop() {
        val main = openMain().get()
        click(main.findViewById(R.id.iv_home_scan))
        // Without the camera permission, the first tap only asks for it.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // Drops the permission screen from the started queue so the next lookup finds the scanner.
        shadowOf(main).nextStartedActivity // the system's permission screen
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(main.findViewById(R.id.iv_home_scan))
        val scanner = open(main, CaptureActivity::class.java)

        // The scanner's camera field is private, so it is read by reflection to reach its preview
        // size and its shadow.
        val field = CaptureActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
        val camera = field.get(scanner) as Camera
        val size = camera.parameters.previewSize
        fun show(code: String) {
            val qr = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200)
            // A frame in the camera's default NV21 layout: width×height luma bytes, then half as
            // many chroma bytes (640×480 gives 307200 + 153600); -1 is luma 255, white, and -128
            // is 128, neutral chroma, so the frame starts blank white.
            val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
            // Each dark QR module becomes a black luma pixel, 10 pixels in from the top-left
            // corner, so the 200×200 code must fit within the preview size.
            for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) frame[(y + 10) * size.width + x + 10] = 0
            // Feeds the frame to the scanner's preview callback as if the camera had produced it.
            shadowOf(camera).invokePreviewCallback(frame)
            waitUntil { true }
        }
        // Plain text is not a shop code: a toast, and the scanner stays open.
        show("hello")
        assertEquals("不是商家二维码", lastToast())
        assertFalse(scanner.isFinishing)
        // A shop page address carrying a shopId opens that shop and closes the scanner.
        show("https://h5.shop.example/shop.html?shopId=s5")
        assertEquals("s5", nextStarted(scanner, ShopDetailActivity::class.java).getStringExtra("shopId"))
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun businessTabFiltersAndPages() {
        val controller = openMain()
        val main = controller.get()
        click(main.findViewById(R.id.tab_rbo_jl))
        val list = main.findViewById<ListView>(R.id.myacount_detail)
        val swipe = main.findViewById<SuperSwipeRefreshLayout>(R.id.myacount_swipelayout)
        // The first page holds 10 shops.
        waitUntil("page 1") { list.adapter.count == 10 }

        // later pages append; an empty page stops loading; a refresh starts again at page 1
        swipe.setLoadMore(true)
        // Page 2 adds 2 more, making 12.
        waitUntil("page 2") { list.adapter.count == 12 && !swipe.isLoadMore }
        swipe.setLoadMore(true)
        // Page 3 comes back empty and adds nothing.
        waitUntil("page 3") { !swipe.isLoadMore }
        assertEquals(12, list.adapter.count)
        // After an empty page the flag drops straight back, with no new request.
        swipe.setLoadMore(true)
        assertFalse(swipe.isLoadMore) // nothing more to load
        swipe.setRefreshing(true)
        // A refresh starts again at page 1, replacing the 12 rows with 10.
        waitUntil("page 1 again") { list.adapter.count == 10 && !swipe.isRefreshing }

        // area, then features
        val fm = main.supportFragmentManager
        // The area filter only opens once the business fragment has its area data.
        waitUntil("areas") { fm.fragments.filterIsInstance<BusinessCenterFragment>().first().areaData != null }
        click(main.findViewById(R.id.layout_address))
        // Dialogs are found by tag: two for areas, three for features, all for categories.
        val areas = (fm.findFragmentByTag("two") as SingleAreaFilterDialog).list
        click(row(areas, 1)) // 锦江区
        waitUntil("shops of 锦江区") { names(list).toSet() == setOf("蜀香老火锅(春熙路店)", "剪影造型沙龙") }
        assertEquals("锦江区", text(main, R.id.db_shop_two))
        click(main.findViewById(R.id.layout_filter))
        val features = fm.findFragmentByTag("three") as SingleListFilterDialog
        // Ticking the red-packet option and confirming narrows the area's shops to those with
        // packets.
        click(features.v.findViewById<CheckBox>(R.id.swb_redPacketEnabled))
        click(features.v.findViewById(R.id.tv_single_comfirm))
        waitUntil("red-packet shops of 锦江区") { names(list) == listOf("蜀香老火锅(春熙路店)") }

        // a refresh asked for on return drops area and features alike
        MyApplication.isNeedRefreshBussinessData = true
        controller.pause().resume()
        waitUntil("all shops") { list.adapter.count == 10 }
        // a failed refresh stops its spinner
        offline {
            // Offline the refresh fails, and its spinner must still stop.
            swipe.setRefreshing(true)
            waitUntil("spinner stopped") { !swipe.isRefreshing }
        }
    }

    @Test
    fun allShopsListFiltersByCategory() {
        val main = openMain().get()
        click(main.findViewById(R.id.layout_to_more))
        val shops = open(main, ShopListActivity::class.java)
        val list = shops.findViewById<ListView>(R.id.myacount_detail)
        // The category filter needs its category data, which loads with page 1.
        waitUntil("page 1") { list.adapter.count == 10 && shops.categoryData != null }
        click(shops.findViewById(R.id.db_shop_one))
        val categories = shops.supportFragmentManager.findFragmentByTag("all") as ShopAllFilterDialog
        click(row(categories.parentList, 2)) // 休闲娱乐
        // Choosing a parent fills the second list with its children, two here.
        waitUntil("sub-categories") { categories.childList?.adapter?.count == 2 }
        click(row(categories.childList!!, 0)) // KTV
        waitUntil("KTV shops") { names(list) == listOf("星光KTV") }
        assertEquals("KTV", text(shops, R.id.db_shop_one))

        // a refresh drops the category and the red-packet option, as their dialogs show
        val swipe = shops.findViewById<SuperSwipeRefreshLayout>(R.id.myacount_swipelayout)
        swipe.setRefreshing(true)
        waitUntil("all shops again") { list.adapter.count == 10 && !swipe.isRefreshing }
        click(shops.findViewById(R.id.db_shop_three))
        val features = shops.supportFragmentManager.findFragmentByTag("three") as SingleListFilterDialog
        click(features.v.findViewById<CheckBox>(R.id.swb_redPacketEnabled))
        click(features.v.findViewById(R.id.tv_single_comfirm))
        // Four shops have red packets, the same four as the home page's packet list.
        waitUntil("red-packet shops") { list.adapter.count == 4 }
        swipe.setRefreshing(true)
        // After the refresh the red-packet option is dropped again, back to ten shops.
        waitUntil("all shops after refresh") { list.adapter.count == 10 && !swipe.isRefreshing }
    }

    @Test
    fun searchWithHotKeysOpensResults() {
        val main = openMain().get()
        click(main.findViewById(R.id.iv_home_search))
        val search = open(main, SearchActivity::class.java)
        val hot = search.findViewById<GridView>(R.id.search_hot_grid)
        // The six hot keys come from the backend.
        waitUntil("hot keys") { hot.adapter.count == 6 }

        // An empty query is refused with a toast and opens nothing.
        click(search.findViewById(R.id.tv_search))
        assertEquals("请输入搜索内容", lastToast())
        assertNull(shadowOf(search).nextStartedActivity)

        hot.performItemClick(null, 0, 0) // 火锅
        val results = open(search, SearchShopActivity::class.java)
        val list = results.findViewById<ListView>(R.id.person_detail)
        // Three hot-pot shops, so the empty-result panel stays hidden.
        waitUntil("hot-pot shops") { list.adapter.count == 3 }
        assertEquals(View.GONE, results.findViewById<View>(R.id.layout_search_null).visibility)

        search.findViewById<EditText>(R.id.et_search).setText("不存在的店")
        click(search.findViewById(R.id.tv_search))
        val none = open(search, SearchShopActivity::class.java)
        // With no match the results screen shows seven recommended shops and the no-result panel.
        waitUntil("recommended instead") { none.dataLists.size == 7 }
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.layout_search_null).visibility)
    }
}
