/*
 * Each test opens a shop's detail screen through detail, which waits until the title shows the
 * loaded shop instead of its placeholder, then acts on the header, the nearby-shop list and the
 * buttons and checks the activity, dialog or toast each leads to. The first test starts signed out
 * from the launcher so the start-up settings load; the others sign in first. Favourite state is
 * read back by reopening screens, so it reflects what the backend keeps. The red-packet test
 * fetches the web page its screen loads and calls the screen's Android bridge methods the way that
 * page would.
 */
package com.dallator.hsuser

import android.Manifest
import android.content.Intent
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.dallator.hsuser.activity.ConfirmPaymentActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.activity.MyFavoriteActivity
import com.dallator.hsuser.activity.PublicH5Activity
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.activity.WelcomeActivity
import com.dallator.hsuser.dialog.ShareDialog
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.view.MyWebView
import com.youth.banner.Banner
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shop detail: header, red packets, favourites, call, share, nearby shops, the red-packet page and pay. */
@RunWith(RobolectricTestRunner::class)
class ShopDetailTest : AppTest() {

    private fun detail(shopId: String): ShopDetailActivity {
        val activity = launch(ShopDetailActivity::class.java, Intent(app, ShopDetailActivity::class.java).putExtra("shopId", shopId)).get()
        // 店铺详情 is the title shown before the shop arrives; any other title means the shop data has
        // loaded.
        waitUntil("shop $shopId") { text(activity, R.id.tv_shop_name) != "店铺详情" }
        return activity
    }

    @Test
    fun detailShowsTheShopItsRedPacketsAndNearbyShops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Goes through the launcher, welcome and main screens, with location granted, so the
        // start-up settings load as in normal use.
        val welcome = launch(WelcomeActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
        val main = launch(MainActivity::class.java, nextStarted(welcome, MainActivity::class.java)).get()
        waitUntil("app settings") { MyApplication.appStartConfig != null }
        val shop = detail("s1")
        val head = shop.headerView
        val list = shop.findViewById<ListView>(R.id.shop_detail_listview)
        // Both parts arrive after the shop itself: the progress text once its red packet loads,
        // and list rows beyond the first once nearby shops have come in.
        waitUntil("red packets and nearby shops") { head.findViewById<TextView>(R.id.tv_progress).text.isNotEmpty() && list.adapter.count > 1 }
        assertEquals("蜀香老火锅(春熙路店)", head.findViewById<TextView>(R.id.tv_shop_detail_name).text.toString())
        assertTrue(head.findViewById<TextView>(R.id.tv_shop_detail_openTime).text.startsWith("营业中  |  每天  10:00 - 23:00"))
        // The banner's first child is its ViewPager, whose adapter holds one page per shop image:
        // three here.
        assertEquals(3, ((head.findViewById<Banner>(R.id.shop_detail_banner)).getChildAt(0) as ViewPager).adapter!!.count)
        assertEquals("春熙路进店红包", head.findViewById<TextView>(R.id.tv_red_name).text.toString())
        // 77 / 200 = 38.5%, which appears as 39%, so a half rounds up.
        assertEquals("39%", head.findViewById<TextView>(R.id.tv_progress).text.toString()) // 77 of 200 taken
        assertEquals(6, shop.dataLists.size) // the other recommended shops
        // The shop being viewed is left out of its own nearby list.
        assertTrue(shop.dataLists.none { it.id == "s1" })

        // signed out: favourite and pay ask for login
        click(shop.findViewById(R.id.layout_sc))
        nextStarted(shop, LoginActivity::class.java)
        click(shop.findViewById(R.id.tv_confirm_pay))
        nextStarted(shop, LoginActivity::class.java)

        // call through the dialog
        click(head.findViewById(R.id.tv_shop_detail_phone))
        // The phone number first raises a confirmation dialog; only its confirm starts the call.
        val call = shop.fragmentManager.fragments.filterIsInstance<TestingDialog>().single()
        click(call.view!!.findViewById<Button>(R.id.commit))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:02886660001", dial.dataString)

        // share: WeChat is absent
        click(shop.findViewById(R.id.iv_shop_share))
        val share = shop.fragmentManager.fragments.filterIsInstance<ShareDialog>().single()
        // With no WeChat app on the test device, sharing there shows a toast and opens nothing.
        click(share.v.findViewById(R.id.layout_wechat))
        assertEquals("您还未安装微信客户端", lastToast())
    }

    @Test
    fun favouriteOnAndOffAndTheFavouritesList() {
        signIn()
        val s1 = detail("s1")
        click(s1.findViewById(R.id.layout_sc))
        // Each click flips the favourite on the backend and the label follows the reply, so each
        // state is waited for.
        waitUntil("favourite on") { text(s1, R.id.tv_shop_sc) == "已收藏" }
        click(s1.findViewById(R.id.layout_sc))
        waitUntil("favourite off") { text(s1, R.id.tv_shop_sc) == "收藏" }
        assertEquals("已取消收藏", lastToast())
        click(s1.findViewById(R.id.layout_sc))
        waitUntil("favourite on again") { text(s1, R.id.tv_shop_sc) == "已收藏" }
        // A second shop is favourited before s1 is reopened, so s1's label is read from a fresh
        // load.
        val s3 = detail("s3")
        click(s3.findViewById(R.id.layout_sc))
        waitUntil("s3 favourite") { text(s3, R.id.tv_shop_sc) == "已收藏" }
        assertEquals("已收藏", text(detail("s1"), R.id.tv_shop_sc)) // as the server keeps it

        // The favourites list is reached through the Mine tab's entry.
        val main = launch(MainActivity::class.java).get()
        click(main.findViewById(R.id.tab_rbo_mine))
        click(main.findViewById(R.id.entrance_collection))
        val favourites = launch(MyFavoriteActivity::class.java, nextStarted(main, MyFavoriteActivity::class.java)).get()
        waitUntil("favourites") { favourites.dataLists.size == 2 }
        // s1 was favourited again before s3, so the expected order puts the later favourite first.
        assertEquals(listOf("s3", "s1"), favourites.dataLists.map { it.id })
    }

    @Test
    fun redPacketPageUsesAPacketOrPaysIntoConfirmPayment() {
        signIn()
        val shop = detail("s1")
        click(shop.headerView.findViewById(R.id.layout_to_redpacket))
        // The red-packet page is a web page in the shared H5 screen; its address arrives as the
        // url extra.
        val pageIntent = nextStarted(shop, PublicH5Activity::class.java)
        val page = launch(PublicH5Activity::class.java, pageIntent).get()

        // the page the web view loads offers the user's packets of this shop through its JS calls
        val url = HttpUrl.get(pageIntent.getStringExtra("url")!!).newBuilder()
            .scheme("http").host("127.0.0.1").port(HttpUrl.get(backend.url()).port()).build()
        // The page address is pointed at the local test backend over plain HTTP, keeping its path
        // and query, and fetched to read the calls the page makes.
        val html = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
        // Takes the first handleUsePacket call in the page; its first argument is the packet id,
        // checked below against the item passed on.
        val use = Regex("handleUsePacket\\('([^']+)','([^']+)'\\)").findAll(html).first()
        // The bridge object the screen registered under the name android, as the page's script
        // would reach it.
        val js = shadowOf(page.findViewById<MyWebView>(R.id.public_webview)).getJavascriptInterface("android")
        // Reflection with access forced calls the bridge method just as the page's script would.
        js.javaClass.getMethod("handleUsePacket", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(js, use.groupValues[1], use.groupValues[2])
        waitUntil { true }
        val withPacket = nextStarted(page, ConfirmPaymentActivity::class.java)
        assertEquals("s1", withPacket.getStringExtra("shopId"))
        assertEquals(use.groupValues[1], (withPacket.getSerializableExtra("item") as AvailableRedPacketEntity.DataBean).id)
        // gotopay passes no packet, so only the shop id goes on to the payment screen.
        js.javaClass.getMethod("gotopay").apply { isAccessible = true }.invoke(js)
        waitUntil { true }
        assertEquals("s1", nextStarted(page, ConfirmPaymentActivity::class.java).getStringExtra("shopId"))

        // The shop screen's own pay button also passes the shop name along with its id.
        click(shop.findViewById(R.id.tv_confirm_pay))
        val pay = nextStarted(shop, ConfirmPaymentActivity::class.java)
        assertEquals("s1", pay.getStringExtra("shopId"))
        assertEquals("蜀香老火锅(春熙路店)", pay.getStringExtra("name"))
    }
}
