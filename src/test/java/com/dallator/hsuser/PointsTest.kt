/*
 * Drives the points centre, its income and expense flows, the points transfer and the red-packet
 * list through Robolectric against the test backend, checking what each screen shows and which
 * activity it starts next. Each test signs in, opens a screen, waits for its network-loaded
 * content, then asserts on views or on the next started intent. drawnText and rowText read text
 * where no on-screen TextView is at hand. transferScreen must run before fill: the first opens the
 * transfer screen and waits for the fee rules, the second enters receiver and amount and waits for
 * the receiver lookup. A 200-point gift at 1% costs the sender 202 (500 to 298) and leaves the
 * receiver at 700.
 */
package com.dallator.hsuser

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dallator.hsuser.activity.*
import com.dallator.hsuser.adapter.FragAdapter
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.fragment.IntegralListFragment
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PointsTest : AppTest() {

    /**
     * Renders the view into a 100×100 bitmap and returns every string Robolectric's shadow canvas
     * recorded as drawn, in draw order; used for a view that paints its figures itself, so there
     * is no TextView to read.
     */
    private fun drawnText(view: View): List<String> {
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
    }

    /**
     * Builds the row anew from the adapter, with no recycled view, and reads the TextView with the
     * given id, so it follows the adapter's data even for rows that are not laid out.
     */
    private fun rowText(list: ListView, row: Int, id: Int) =
        list.adapter.getView(row, null, list).findViewById<TextView>(id).text.toString()

    /** The transfer screen, opened from the points centre, with its rate loaded. */
    private fun transferScreen(rate: String = "1%"): PresentationOfIntegralActivity {
        val centre = launch(IntegrationCenterActivity::class.java).get()
        click(centre.findViewById(R.id.give_integral))
        val give = launch(PresentationOfIntegralActivity::class.java, nextStarted(centre, PresentationOfIntegralActivity::class.java)).get()
        // The fee label only carries the rate once the transfer rules have arrived, so matching it
        // marks the screen as ready; a caller passing another rate must have seeded that rate
        // first.
        waitUntil("rate") { text(give, R.id.service_charge) == "额外收取${rate}服务费" }
        return give
    }

    private fun fill(give: PresentationOfIntegralActivity, phone: String, points: String) {
        give.findViewById<EditText>(R.id.presentation_user_account).setText(phone)
        give.findViewById<EditText>(R.id.presentation_integral_amount).setText(points)
        // A non-empty nickname marks the receiver lookup as answered; it cannot tell an old name
        // from a new one, so a caller reusing the screen has to clear it between fills.
        waitUntil("receiver") { text(give, R.id.presentation_user_nickname).isNotEmpty() }
    }

    @Test
    fun pointsCentreShowsBalanceFlowDetailUseAndDescription() {
        signIn()
        val centre = launch(IntegrationCenterActivity::class.java, fromMine(R.id.entrance_integral, IntegrationCenterActivity::class.java)).get()
        // The balance is painted on the circle view, hence drawn text; 500 is the new-user reward
        // that the first flow row lists.
        waitUntil("balance") { "500" in drawnText(centre.findViewById(R.id.circleScaleView)) }
        waitUntil("flow") { centre.dataLists.isNotEmpty() }
        val list = centre.findViewById<ListView>(R.id.listview)
        assertEquals("新人奖励", rowText(list, 0, R.id.integral_list_item_name))
        assertEquals("+500", rowText(list, 0, R.id.integral_list_item_amount))

        // A fresh row view is enough to click because its listener comes from the adapter; the
        // detail screen then shows the same +500 with its reason.
        list.adapter.getView(0, null, list).performClick()
        val detail = launch(IntegralDetailActivity::class.java, nextStarted(centre, IntegralDetailActivity::class.java)).get()
        assertEquals("+500", text(detail, R.id.integral_detail_amount))
        assertEquals("注册赠送积分", text(detail, R.id.integral_detail_desc_txt))

        // Using points hands back to the main screen with the useIntegral flag instead of opening
        // a screen of its own.
        click(centre.findViewById(R.id.use_integral))
        assertTrue(nextStarted(centre, MainActivity::class.java).getBooleanExtra("useIntegral", false))
        // The description button takes its page address from the start-up settings, so they must
        // have loaded before the click.
        waitUntil("settings") { MyApplication.appStartConfig != null }
        click(centre.findViewById(R.id.right_btn))
        val description = nextStarted(centre, PublicH5Activity::class.java)
        assertEquals("积分说明", description.getStringExtra("title"))
        assertEquals(MyApplication.appStartConfig!!.aboutIntegral, description.getStringExtra("url"))
    }

    @Test
    fun incomeAndExpenseTabsListTheirFlows() {
        signIn()
        setTradePassword("123456")
        var sent = false
        // Sends 200 points straight through the API so both directions have a flow; with the 1%
        // fee the sender's entry becomes -202.
        Api.transferIntegral(200.0, "13900000000", encrypted("123456"), null, callback<BaseEntity> { sent = true })
        waitUntil("transfer") { sent }
        val centre = launch(IntegrationCenterActivity::class.java).get()
        click(centre.findViewById(R.id.integral_detail))
        val summary = launch(IntegrationSummaryListActivity::class.java, nextStarted(centre, IntegrationSummaryListActivity::class.java)).get()
        val tabs = summary.findViewById<TabLayout>(R.id.tablayout)
        // Tabs in order: all, income, expense.
        assertEquals(listOf("全部", "收入", "支出"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val pages = (summary.findViewById<ViewPager>(R.id.viewpager).adapter as FragAdapter)
        // Each tab page is its own fragment with its own list, so all three are waited on.
        val lists = (0 until 3).map { pages.getItem(it) as IntegralListFragment }
        waitUntil("lists") { lists.all { it.dataLists.isNotEmpty() } }
        // All holds both flows, newest first; income holds only the +500 reward; expense holds
        // only the -202 transfer.
        assertEquals(listOf(listOf("-202", "500"), listOf("500"), listOf("-202")), lists.map { f -> f.dataLists.map { it.amount } })
        lists[0].view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipelayout).setLoadMore(true) // page 2 is empty
        // Loading more ends by clearing the flag; the size check after it shows the empty second
        // page adds nothing and keeps the first page.
        waitUntil("page 2") { !lists[0].view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipelayout).isLoadMore }
        assertEquals(2, lists[0].dataLists.size)
    }

    @Test
    fun transferPointsWithTradePassword() {
        signIn()
        setTradePassword("123456")
        val give = transferScreen()
        fill(give, "13900000000", "200")
        assertEquals("李四", text(give, R.id.presentation_user_nickname))
        assertEquals("2", text(give, R.id.service_charge)) // 1% rounded up
        click(give.findViewById(R.id.confirm_next_btn))

        val verify = launch(IntegralPasswordVerifyActivity::class.java, nextStarted(give, IntegralPasswordVerifyActivity::class.java)).get()
        // The confirmation shows the total, 202 = 200 sent + 2 fee, and the fee on its own.
        assertEquals("202积分", text(verify, R.id.integral_amount))
        assertEquals("含手续费2积分", text(verify, R.id.charge_amount))
        typeDigits(verify.window.decorView, "123456")
        click(verify.findViewById(R.id.confirm_btn))
        // The verify screen closes itself once the transfer is accepted, so finishing marks the
        // server's reply.
        waitUntil("sent") { verify.isFinishing }
        val done = launch(PresentationIntegralSuccessActivity::class.java, nextStarted(verify, PresentationIntegralSuccessActivity::class.java)).get()
        assertEquals("13900000000", text(done, R.id.tv_success_acc))
        assertEquals("200", text(done, R.id.tv_success_amount))

        // Sender: 500 - 202 = 298; receiver, after signing in as that account: 500 + 200 = 700.
        assertEquals("298", walletBalance())
        signIn("13900000000")
        assertEquals("700", walletBalance())
    }

    @Test
    fun transferChecksReceiverBalanceAndTradePassword() {
        signIn()
        val give = transferScreen()
        // Three refusals that stop the transfer before any password step: an unknown account, the
        // signed-in account itself, and 600 points against a balance of 500.
        for ((phone, points, refused) in listOf(Triple("13700000000", "200", "不存在/错误的账户，请重新输入"),
                Triple("13800000000", "200", "被赠送人不能是自己"), Triple("13900000000", "600", "输入金额大于积分余额"))) {
            fill(give, phone, points)
            click(give.findViewById(R.id.confirm_next_btn))
            assertEquals(refused, lastToast())
            // Clears the looked-up name so the next fill waits for a fresh lookup rather than
            // passing on the previous receiver's name.
            give.findViewById<TextView>(R.id.presentation_user_nickname).text = ""
        }
        fill(give, "13900000000", "200")
        click(give.findViewById(R.id.confirm_next_btn)) // no trade password yet
        // Confirming the dialog leads to the code check with type psw, the way to set a trade
        // password.
        click(shownDialog<TestingDialog>(give).view!!.findViewById(R.id.commit))
        assertEquals("psw", nextStarted(give, VerifyCodeActivity::class.java).getStringExtra("type"))

        // the verify screen, for a user without a trade password, offers to set one and sends nothing
        val extras = Intent(app, IntegralPasswordVerifyActivity::class.java).putExtra("phone", "13900000000")
            .putExtra("name", "李四").putExtra("amount", "202").putExtra("getAmount", "200").putExtra("FeeAmount", "2")
        val unset = launch(IntegralPasswordVerifyActivity::class.java, extras).get()
        typeDigits(unset.window.decorView, "123456")
        // Counts the progress dialogs shown so far; an unchanged count after confirming shows no
        // request went out.
        val progress = { ShadowDialog.getShownDialogs().count { it is ProgressDialog } }
        val before = progress()
        click(unset.findViewById(R.id.confirm_btn))
        assertEquals(before, progress())
        click(shownDialog<TestingDialog>(unset).view!!.findViewById(R.id.commit))
        nextStarted(unset, VerifyCodeActivity::class.java)

        setTradePassword("123456")
        click(give.findViewById(R.id.confirm_next_btn))
        val verify = launch(IntegralPasswordVerifyActivity::class.java, nextStarted(give, IntegralPasswordVerifyActivity::class.java)).get()
        // A wrong password gives an error toast, keeps the screen open and moves no points, so the
        // balance stays 500.
        typeDigits(verify.window.decorView, "654321")
        click(verify.findViewById(R.id.confirm_btn))
        waitUntil("refused") { lastToast() == "交易密码错误" }
        assertFalse(verify.isFinishing)
        assertEquals("500", walletBalance())
    }

    @Test
    fun transferFeeIsExactAndTheScreenWaitsForItsRules() {
        signIn()
        // Sets the backend's fee ratio to 0.07 before the screen loads its rules, so the label
        // reads 7%.
        seed("transferConfig").addProperty("integralTxFeeRatio_per", "0.07")
        val give = transferScreen("7%")
        // In doubles 0.07 × 100 is 7.000000000000001, so rounding that raw product up would give
        // 8; the expected 7 checks the fee comes out exact.
        give.findViewById<EditText>(R.id.presentation_integral_amount).setText("100")
        assertEquals("7", text(give, R.id.service_charge)) // 7% of 100, with no extra point from rounding

        // With the backend unreachable the rules request fails, and the screen must neither work
        // out a fee nor let the user go on.
        offline {
            val unready = launch(PresentationOfIntegralActivity::class.java).get()
            waitUntil("rules failed") { lastToast() == "网络连接失败" }
            val amount = unready.findViewById<EditText>(R.id.presentation_integral_amount)
            amount.setText("200")
            // Clearing the amount has to clear the fee too, not leave the one for 200.
            amount.setText("")
            assertEquals("", text(unready, R.id.service_charge))
            amount.setText("200")
            unready.findViewById<EditText>(R.id.presentation_user_account).setText("13900000000")
            // Even with account and amount filled in, confirming is refused while the rules are
            // missing.
            click(unready.findViewById(R.id.confirm_next_btn))
            assertEquals("未获取到赠送规则，请稍后重试", lastToast())
        }
    }

    @Test
    fun redPacketTabsByStateOpenTheShop() {
        signIn()
        val red = launch(RedPacketActivity::class.java, fromMine(R.id.entrance_red_packet, RedPacketActivity::class.java)).get()
        val tabs = red.findViewById<TabLayout>(R.id.tablayout)
        // Tabs in order: usable, used, expired.
        assertEquals(listOf("可使用", "已使用", "已过期"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = red.findViewById<ViewPager>(R.id.viewpager).adapter as FragAdapter
        val lists = (0 until 3).map { pages.getItem(it).view!!.findViewById<ListView>(R.id.redpacket_list) }
        waitUntil("packets") { lists.all { it.adapter.count > 0 } }
        val buttons = lists.map { l -> (0 until l.adapter.count).map { rowText(l, it, R.id.use_red_packet_now) } }
        // Only usable packets offer the enter-shop button; used and expired rows show their state
        // in its place.
        assertEquals(listOf(listOf("进店使用", "进店使用"), listOf("已使用"), listOf("已过期")), buttons)
        assertEquals("￥10.00", rowText(lists[0], 0, R.id.red_packet_item_amount))
        assertEquals("拾光咖啡馆", rowText(lists[2], 0, R.id.red_packet_shop_name))

        // Using a packet opens the detail page of the shop it belongs to, here s1.
        click(lists[0].adapter.getView(0, null, lists[0]).findViewById(R.id.use_red_packet_now))
        assertEquals("s1", nextStarted(red, ShopDetailActivity::class.java).getStringExtra("shopId"))
    }
}
