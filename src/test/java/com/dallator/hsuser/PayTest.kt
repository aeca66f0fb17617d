/*
 * Drives the pay-at-shop journey through its screens against the test backend. Shop s1's page
 * opens the confirm-payment screen, where a red packet may be picked. Submitting the order leads
 * to the cashier, or straight to payment success when nothing is left to pay. The helpers
 * confirmScreen, pick and order chain in that order, and each waits on the main looper until its
 * screen has loaded before the next step. Most tests sign in first, and one also sets a trade
 * password through AppTest's API helpers. The last test checks the price formatting helpers on
 * their own.
 */
package com.dallator.hsuser

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.alipay.sdk.app.PayTask
import com.dallator.hsuser.activity.*
import com.dallator.hsuser.dialog.IntegralDialog
import com.dallator.hsuser.dialog.IntegralPasswordVerifyDialog
import com.dallator.hsuser.dialog.IntegralRuleDialog
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayTest : AppTest() {

    /** Shop s1's confirm-payment screen, opened from its shop page. */
    private fun confirmScreen(): ConfirmPaymentActivity {
        val shop = launch(ShopDetailActivity::class.java, Intent(app, ShopDetailActivity::class.java).putExtra("shopId", "s1")).get()
        // shopDetail is filled by a request, so the confirm button is clicked only once it has
        // arrived.
        waitUntil("shop") { shop.shopDetail != null }
        click(shop.findViewById(R.id.tv_confirm_pay))
        val confirm = launch(ConfirmPaymentActivity::class.java, nextStarted(shop, ConfirmPaymentActivity::class.java)).get()
        // The count reads 2 packets only after the confirm screen's own request returns, so
        // callers do not race that load.
        waitUntil("packets") { text(confirm, R.id.tv_available_count) == "2个可用红包" }
        return confirm
    }

    /** Opens the red packet picker of [confirm]; [choose] acts on it, and its result goes back. */
    private fun pick(confirm: ConfirmPaymentActivity, choose: (AvailableRedPacketActivity) -> Unit) {
        click(confirm.findViewById(R.id.tv_available_count))
        // The picker is launched by hand from the recorded intent, and its result code and intent
        // are fed back with receiveResult.
        val started = shadowOf(confirm).nextStartedActivityForResult
        val picker = launch(AvailableRedPacketActivity::class.java, started.intent).get()
        waitUntil("packets") { picker.dataLists.isNotEmpty() }
        choose(picker)
        // Choosing must finish the picker; only then are its resultCode and resultIntent its final
        // answer.
        assertTrue(picker.isFinishing)
        shadowOf(confirm).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Builds the adapter row of the packet worth yuan and clicks it, as a tap on that row would.
     */
    private fun packet(yuan: Double): (AvailableRedPacketActivity) -> Unit = { picker ->
        val list = picker.findViewById<ListView>(R.id.redpacket_list)
        list.adapter.getView(picker.dataLists.indexOfFirst { it.amount == yuan }, null, list).performClick()
    }

    /** Orders [amount] at shop s1, with the red packet of [packetYuan] if given; the screen opened next. */
    private fun order(amount: String, packetYuan: Double?, next: Class<*>): Intent {
        val confirm = confirmScreen()
        // The amount is set before picking because the confirm screen refuses to open the picker
        // with no amount, as the rules test shows.
        confirm.findViewById<EditText>(R.id.et_pay_amount).setText(amount)
        if (packetYuan != null) pick(confirm, packet(packetYuan))
        click(confirm.findViewById(R.id.tv_confirm_payment))
        // The confirm screen finishes once the order is accepted, and the intent it started tells
        // whether it went to the cashier or to payment success.
        waitUntil("order") { confirm.isFinishing }
        return nextStarted(confirm, next)
    }

    @Test
    fun confirmPaymentWithRedPacketOpensCashier() {
        signIn()
        val confirm = confirmScreen()
        assertEquals("蜀香老火锅(春熙路店)", text(confirm, R.id.tv_confirm_name))
        confirm.findViewById<EditText>(R.id.et_pay_amount).setText("30")
        assertEquals("确认买单 ￥30.00", text(confirm, R.id.tv_confirm_payment))
        // 30 yuan less the 10-yuan packet: the count shows -10.00 and the button 20.00.
        pick(confirm, packet(10.0))
        assertEquals("￥ -10.00", text(confirm, R.id.tv_available_count))
        assertEquals("确认买单 ￥20.00", text(confirm, R.id.tv_confirm_payment))

        click(confirm.findViewById(R.id.tv_confirm_payment))
        waitUntil("order") { confirm.isFinishing }
        val cashier = launch(CashierActivity::class.java, nextStarted(confirm, CashierActivity::class.java)).get()
        assertEquals("蜀香老火锅(春熙路店)", text(cashier, R.id.tv_cashier_name))
        assertEquals("￥20.00", text(cashier, R.id.tv_cashier_price))
        // totalPrice keeps the amount before the packet, 30.00, while the shown price is what is
        // left to pay.
        assertEquals("30.00", cashier.totalPrice)
    }

    @Test
    fun confirmRulesEmptyAmountPacketClampNoPacketAndSignedOut() {
        signIn()
        val confirm = confirmScreen()
        click(confirm.findViewById(R.id.tv_hb_rule))
        assertNotNull(shownDialog<IntegralRuleDialog>(confirm))
        // With no amount, both the picker and the submit are refused with the same toast, and
        // nothing is started.
        click(confirm.findViewById(R.id.tv_available_count))
        assertEquals("请填写金额", lastToast())
        click(confirm.findViewById(R.id.tv_confirm_payment))
        assertEquals("请填写金额", lastToast())
        assertNull(shadowOf(confirm).nextStartedActivity)
        // A lone decimal point counts as zero instead of failing, so the button shows 0.00.
        confirm.findViewById<EditText>(R.id.et_pay_amount).setText(".") // typing a decimal point first
        assertEquals("确认买单 ￥0.00", text(confirm, R.id.tv_confirm_payment))

        confirm.findViewById<EditText>(R.id.et_pay_amount).setText("5")
        // 5 yuan with a 10-yuan packet would be -5; the total is held at 0.00.
        pick(confirm, packet(10.0))
        assertEquals("确认买单 ￥0.00", text(confirm, R.id.tv_confirm_payment)) // never below zero
        pick(confirm) { picker ->
            // load-more has no further page: the list keeps its packets once
            picker.findViewById<SuperSwipeRefreshLayout>(R.id.redpacket_swipelayout).setLoadMore(true)
            // Idles the main looper once and returns at once, so a queued load-more reply is
            // handled before the count is checked.
            waitUntil { true }
            assertEquals(2, picker.dataLists.size)
            // layout_no_use drops the packet: the button returns to the full 5.00 and the count
            // shows the available packets again.
            click(picker.findViewById(R.id.layout_no_use))
        }
        assertEquals("确认买单 ￥5.00", text(confirm, R.id.tv_confirm_payment))
        waitUntil("count again") { text(confirm, R.id.tv_available_count) == "2个可用红包" }

        // Once signed out, submitting starts the login screen and leaves the confirm screen open.
        CommonUtils.uninstallUser()
        click(confirm.findViewById(R.id.tv_confirm_payment))
        nextStarted(confirm, LoginActivity::class.java)
        assertFalse(confirm.isFinishing)
    }

    @Test
    fun nothingLeftToPayGoesToPaymentSuccess() {
        signIn()
        // 8 yuan against a 10-yuan packet leaves nothing to pay, so the cashier is skipped: 0.00
        // paid, +0 points, 8.00 in total, and the order detail puts all 8.00 on the packet.
        val success = launch(PaymentSuccessActivity::class.java, order("8", 10.0, PaymentSuccessActivity::class.java)).get()
        assertEquals("￥0.00", text(success, R.id.tv_pay_price))
        assertEquals("+0", text(success, R.id.tv_pay_integralProduce))
        assertEquals("￥8.00", text(success, R.id.tv_total_price))
        click(success.findViewById(R.id.tv_to_home))
        nextStarted(success, MainActivity::class.java)
        click(success.findViewById(R.id.tv_to_order))
        val detail = launch(OrderDetailActivity::class.java, nextStarted(success, OrderDetailActivity::class.java)).get()
        waitUntil("order") { detail.order != null }
        assertEquals("8.00", text(detail, R.id.order_red_packet_amount))
        assertEquals("0.00", text(detail, R.id.order_real_pay))
    }

    @Test
    fun cashierPointsAfterRedPacketWithTradePasswordCompleteTheOrder() {
        signIn()
        setTradePassword("123456")
        // 12.5 less the 10-yuan packet leaves 2.50 for the cashier.
        val cashier = launch(CashierActivity::class.java, order("12.5", 10.0, CashierActivity::class.java)).get()
        assertEquals("￥2.50", text(cashier, R.id.tv_cashier_price))
        // The points entry is waited on until it is enabled rather than clicked at once.
        waitUntil("points") { cashier.findViewById<View>(R.id.tv_cashier_to).isEnabled }
        click(cashier.findViewById(R.id.tv_cashier_to))
        val points = shownDialog<IntegralDialog>(cashier)
        waitUntil("config") { points.maxOrderIntegral == 250 } // 2.50 yuan at 100 points a yuan
        val input = points.v.findViewById<EditText>(R.id.tv_input_amount)
        // Each try breaks a different rule: 99 is under the 100-point minimum, 501 is over the
        // user's 500-point balance, and 251 is over the 250 points that cover 2.50 yuan.
        for ((typed, refused) in listOf("99" to "当前订单最小使用积分100", "501" to "积分不足", "251" to "当前订单最大使用积分250")) {
            input.setText(typed)
            click(points.v.findViewById(R.id.tv_integral_confirm))
            assertEquals(refused, lastToast())
        }
        input.setText("250")
        click(points.v.findViewById(R.id.tv_integral_confirm))
        val verify = shownDialog<IntegralPasswordVerifyDialog>(cashier)
        assertEquals("使用250积分抵扣2.50元", (verify.v.findViewById<android.widget.TextView>(R.id.tv_integral_verify_price)).text.toString())
        // The sixth digit submits the password; with the backend unreachable the attempt ends in
        // the network-failure toast.
        offline {
            typeDigits(verify.v, "123456")
            waitUntil("no key") { lastToast() == "网络连接失败" }
        }
        // Six deletes clear the keypad before the next six digits; the wrong password is refused
        // and spends no points, so the balance stays 500.
        repeat(6) { click(verify.v.findViewById(R.id.psw_delete)) }
        typeDigits(verify.v, "654321")
        waitUntil("refused") { lastToast() == "交易密码错误" }
        assertEquals("500", walletBalance())
        repeat(6) { click(verify.v.findViewById(R.id.psw_delete)) }
        typeDigits(verify.v, "123456")

        waitUntil("paid") { cashier.isFinishing }
        // 250 points cover the 2.50 left, so success gets price 0.00 and the balance drops from
        // 500 to 250.
        assertEquals("0.00", nextStarted(cashier, PaymentSuccessActivity::class.java).getStringExtra("price"))
        assertEquals("250", walletBalance())
    }

    @Test
    fun cashierOffersTradePasswordAndThirdPartyPayStaysUntilPaid() {
        signIn()
        val cashier = launch(CashierActivity::class.java, order("12.5", null, CashierActivity::class.java)).get()
        waitUntil("points") { cashier.findViewById<View>(R.id.tv_cashier_to).isEnabled }
        // With no trade password set, choosing points shows TestingDialog, and its commit opens
        // VerifyCodeActivity with type psw.
        click(cashier.findViewById(R.id.tv_cashier_to))
        click(shownDialog<TestingDialog>(cashier).view!!.findViewById(R.id.commit))
        assertEquals("psw", nextStarted(cashier, VerifyCodeActivity::class.java).getStringExtra("type"))

        // Each pair is a payment way to click (0 means none chosen) and the toast expected when
        // paying with it; none may finish the cashier or start a screen.
        val unpaid = listOf(0 to "请选择支付方式", R.id.layout_wx_pay to "您还未安装微信客户端", R.id.layout_ali_pay to "支付未完成")
        for ((way, message) in unpaid) {
            if (way != 0) click(cashier.findViewById(way))
            click(cashier.findViewById(R.id.tv_cash_pay))
            waitUntil(message) { lastToast() == message }
            assertFalse(cashier.isFinishing)
            assertNull(shadowOf(cashier).nextStartedActivity)
        }
        // Once PayTask.setNextResult is given PAID, the same button finishes the cashier and
        // passes the full 12.50, since no packet or points were used.
        PayTask.setNextResult(PayTask.PAID)
        click(cashier.findViewById(R.id.tv_cash_pay))
        waitUntil("paid") { cashier.isFinishing }
        assertEquals("12.50", nextStarted(cashier, PaymentSuccessActivity::class.java).getStringExtra("price"))
    }

    @Test
    fun ordersListAndDetailOpenTheShop() {
        signIn()
        order("8", 10.0, PaymentSuccessActivity::class.java)
        val orders = launch(OrderCenterActivity::class.java, fromMine(R.id.entrance_order_list, OrderCenterActivity::class.java)).get()
        waitUntil("orders") { orders.dataLists.isNotEmpty() }
        val swipe = orders.findViewById<SuperSwipeRefreshLayout>(R.id.order_swipelayout)
        // Loading past the last page must leave just the one order, with nothing added; the wait
        // ends when the layout clears its load-more flag.
        swipe.setLoadMore(true) // past the last page
        waitUntil("page 2") { !swipe.isLoadMore }
        assertEquals(1, orders.dataLists.size)
        val list = orders.findViewById<ListView>(R.id.order_list)
        // The first row is built from the adapter so its texts can be read and it can be clicked
        // like a tapped row.
        val row = list.adapter.getView(0, null, list)
        assertEquals("实付: ￥0.00", (row.findViewById<android.widget.TextView>(R.id.order_list_amount)).text.toString())
        assertEquals("已完成", (row.findViewById<android.widget.TextView>(R.id.order_status)).text.toString())

        row.performClick()
        val detail = launch(OrderDetailActivity::class.java, nextStarted(orders, OrderDetailActivity::class.java)).get()
        assertEquals("蜀香老火锅(春熙路店)", text(detail, R.id.order_shop_name))
        assertEquals("￥8.00", text(detail, R.id.order_amount))
        // This order was paid by the packet alone, and its pay type reads 其他.
        assertEquals("其他", text(detail, R.id.order_paytype))
        click(detail.findViewById(R.id.go_to_merchant_shop))
        assertEquals("s1", nextStarted(detail, ShopDetailActivity::class.java).getStringExtra("shopId"))
    }

    @Test
    fun priceRounding() {
        // decimalPrice gives two places: 12.345 becomes 12.35, 0.1 becomes 0.10 and null becomes
        // 0.00; doublePrice trims spaces and gives 0.0 for text that is not a number, such as 12元.
        assertEquals("12.35", Utils.decimalPrice(12.345))
        assertEquals("0.10", Utils.decimalPrice(0.1))
        assertEquals("0.00", Utils.decimalPrice(null))
        assertEquals(3.5, Utils.doublePrice(" 3.5 "), 0.0)
        assertEquals(0.0, Utils.doublePrice("12元"), 0.0)
    }
}
