/*
 * Robolectric tests that drive the account screens of a signed-in user against a backend, using
 * helpers of AccountTestBase: clicks and typing on real views, awaitStarted to catch the intent a
 * screen starts, and launch to open that intent as the next activity. Network calls go through Api
 * with callbacks and waitUntil waits for their result, so each check reads the backend's state as
 * well as the UI.
 */
package com.dallator.hsuser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dallator.hsuser.activity.AboutUsActivity
import com.dallator.hsuser.activity.AppAgreementActivity
import com.dallator.hsuser.activity.IntegrationCenterActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.activity.ModifyBindingPhoneActivity
import com.dallator.hsuser.activity.ModifyPhoneConfirmActivity
import com.dallator.hsuser.activity.MyFavoriteActivity
import com.dallator.hsuser.activity.OrderCenterActivity
import com.dallator.hsuser.activity.PersonalDataActivity
import com.dallator.hsuser.activity.PublicH5Activity
import com.dallator.hsuser.activity.RedPacketActivity
import com.dallator.hsuser.activity.SettingActivity
import com.dallator.hsuser.activity.TradePswActivity
import com.dallator.hsuser.activity.UntyingWeChatActivity
import com.dallator.hsuser.activity.UserFeedbackActivity
import com.dallator.hsuser.activity.VerifyCodeActivity
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.ValidateTradePswEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.utils.RSAUtils
import com.dallator.hsuser.view.NoScrollViewPager
import com.dallator.hsuser.wxapi.WXEntryActivity
import com.st.milaysport.utils.SPUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Account jobs of a signed-in user: Mine tab, settings, trade password, about us, web pages. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest : AccountTestBase() {

    /**
     * Clicks an entry on the from screen, catches the intent it starts for cls and launches that
     * intent, returning the new activity.
     */
    private fun <T : Activity> open(cls: Class<T>, from: Activity, entry: Int): T {
        click(from.findViewById(entry))
        return launch(cls, awaitStarted(cls)).get()
    }

    /**
     * Fetches the user record fresh from the backend, waiting until the callback has run, so
     * checks see the server's state rather than MyApplication.userInfo.
     */
    private fun user(): com.dallator.hsuser.entity.bean.UserInfo {
        var got: LoginEntity? = null
        Api.getUerInfo(callback<LoginEntity> { got = it })
        waitUntil("user info") { got != null }
        return got!!.data
    }

    /** Types [code] into a PhoneCode view (four boxes over one input). */
    private fun typeCode(activity: Activity, code: String) =
        ((activity.findViewById<ViewGroup>(R.id.verify_phonecode)).getChildAt(1) as EditText).setText(code)

    /** Passes the SMS check of VerifyCodeActivity and returns the screen it opens. */
    private fun passSmsCheck(verify: VerifyCodeActivity, next: Class<*>): Intent {
        // Requests a code for the signed-in user's phone and types the code sendCode returns into
        // the boxes, which must enable the next-step button.
        typeCode(verify, sendCode(verify.findViewById(R.id.get_smg_code), MyApplication.userInfo!!.mobilePhone!!))
        assertTrue(verify.findViewById<View>(R.id.verify_code_next_step).isEnabled)
        click(verify.findViewById(R.id.verify_code_next_step))
        return awaitStarted(next)
    }

    /**
     * Presses the on-screen digit key for each character; '<' presses delete, so "<<1" deletes
     * twice then enters 1.
     */
    private fun keypad(screen: View, digits: String) {
        val keys = listOf(R.id.psw_zero, R.id.psw_one, R.id.psw_two, R.id.psw_three, R.id.psw_four, R.id.psw_five,
            R.id.psw_six, R.id.psw_seven, R.id.psw_eight, R.id.psw_nine)
        // A digit's index into keys is its value: '7' - '0' is 7.
        for (d in digits) click(if (d == '<') screen.findViewById(R.id.psw_delete) else screen.findViewById(keys[d - '0']))
    }

    /**
     * Checks a password the way the app sends it: fetch the RSA modulus and exponent, build the
     * public key, encrypt the plain text and ask the backend to validate it for the signed-in
     * account's number.
     */
    private fun tradePasswordIs(password: String): Boolean {
        var rsa: RSAEntity? = null
        Api.getRsa(callback<RSAEntity> { rsa = it })
        waitUntil("rsa") { rsa != null }
        val key = RSAUtils.getPublicKey(rsa!!.data!!.modulus, rsa!!.data!!.exponent)!!
        var ok: Boolean? = null
        Api.validateTradePsword("13800000000", RSAUtils.encrypt(key, password)!!, callback<ValidateTradePswEntity> { ok = it.data })
        waitUntil("validated") { ok != null }
        return ok!!
    }

    @Test
    fun mineTabShowsUserOpensEntriesAndShares() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        // Lets posted work of the main screen run for 200 ms of looper time before the tab is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        click(main.findViewById(R.id.tab_rbo_mine))
        // The Mine tab is page index 2 of the view pager.
        assertEquals(2, main.findViewById<NoScrollViewPager>(R.id.main_viewpager).currentItem)
        // The phone shows masked, with only the first three and last four digits.
        waitUntil("user shown") { text(main, R.id.user_phone) == "138 **** 0000" }
        assertEquals("用户0000", text(main, R.id.user_nickname))
        assertEquals("500", text(main, R.id.integral_amount_txt))
        assertEquals("0", text(main, R.id.my_favorite_num))

        // Each entry must start its screen; the map pairs a view id with the activity class
        // expected.
        val entries = mapOf(R.id.mine_right_setting_btn to SettingActivity::class.java, R.id.user_info_detail to PersonalDataActivity::class.java,
            R.id.mine_right_btn2 to UserFeedbackActivity::class.java, R.id.entrance_about_us to AboutUsActivity::class.java,
            R.id.entrance_integral to IntegrationCenterActivity::class.java, R.id.entrance_red_packet to RedPacketActivity::class.java,
            R.id.entrance_collection to MyFavoriteActivity::class.java, R.id.entrance_order_list to OrderCenterActivity::class.java)
        for ((id, cls) in entries) {
            click(main.findViewById(id))
            awaitStarted(cls)
        }

        // Sharing needs the start config; without WeChat installed the friend option ends in the
        // not-installed toast.
        waitUntil("app settings") { MyApplication.appStartConfig != null }
        click(main.findViewById(R.id.entrance_share_we))
        clickInDialog(R.id.layout_friend)
        assertEquals("您还未安装微信客户端", lastToast())
    }

    @Test
    fun settingsShowCacheCleanItAndLogOut() {
        signIn()
        // A 2048-byte file makes the shown cache size 2.00KB (2048 / 1024 = 2).
        File(app.cacheDir, "page.bin").writeBytes(ByteArray(2048))
        val setting = launch(SettingActivity::class.java).get()
        assertEquals("2.00KB", text(setting, R.id.cache_size))
        waitUntil("user loaded") { text(setting, R.id.trade_psw_status) == "未设置" }
        assertEquals("未绑定", text(setting, R.id.weixin_binding_status))

        click(setting.findViewById(R.id.clear_cache))
        clickInDialog(R.id.commit)
        waitUntil("cache cleaned") { lastToast() == "已清除缓存" }
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        assertEquals("", text(setting, R.id.cache_size))

        // Kept before logout, which must clear it from the user, the request headers and the
        // preferences.
        val token = OkHttpKit.myHeaders["userToken"]!!
        click(setting.findViewById(R.id.login_out_btn))
        clickInDialog(R.id.commit)
        awaitStarted(LoginActivity::class.java)
        assertTrue(setting.isFinishing)
        assertNull(MyApplication.userInfo)
        assertFalse(OkHttpKit.myHeaders.containsKey("userToken"))
        assertFalse(SPUtils.contains(app, "userToken"))
        // the old token no longer works at the backend
        CommonUtils.installUser(token, app)
        var refused: String? = null
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) { refused = "accepted" }
            override fun onErr(errCode: String, errorDesc: String) { refused = errCode }
        })
        waitUntil("refused") { refused != null }
        assertEquals("401", refused)
    }

    @Test
    fun changeBoundPhoneAfterSmsChecks() {
        signIn()
        val setting = launch(SettingActivity::class.java).get()
        val modify = open(ModifyBindingPhoneActivity::class.java, setting, R.id.phone_binding)
        click(modify.findViewById(R.id.modify_user_phone))
        // The type extra "phone" marks this as the phone-change check, unlike "psw" for the trade
        // password.
        val verifyIntent = awaitStarted(VerifyCodeActivity::class.java)
        assertEquals("phone", verifyIntent.getStringExtra("type"))
        val verify = launch(VerifyCodeActivity::class.java, verifyIntent).get()
        // The prompt names only the last four digits of the bound phone.
        assertEquals("获取绑定手机 0000 验证码", text(verify, R.id.verfy_code_phone_end))

        // a wrong code is refused, the right one opens the new-phone screen
        val code = sendCode(verify.findViewById(R.id.get_smg_code), "13800000000")
        // Picks a code sure to differ from the sent one: 1111 if the real code is 0000, else 0000.
        typeCode(verify, if (code == "0000") "1111" else "0000")
        click(verify.findViewById(R.id.verify_code_next_step))
        waitUntil("refused") { lastToast() == "验证码错误" }
        // A fresh code sent by passSmsCheck then passes the check.
        val confirmIntent = passSmsCheck(verify, ModifyPhoneConfirmActivity::class.java)
        val confirm = launch(ModifyPhoneConfirmActivity::class.java, confirmIntent).get()

        // a number of another account is refused by the backend
        type(confirm, R.id.login_name_edit, "13900000000")
        // A valid code for the other number is still refused because that number belongs to
        // another account.
        type(confirm, R.id.login_code_edit, sendCode(confirm.findViewById(R.id.login_code_btn), "13900000000"))
        click(confirm.findViewById(R.id.modify_phone_commit))
        waitUntil("taken") { lastToast() == "该手机号已被其他账号使用" }

        // a code that was never sent to the new number is refused and the number stays
        type(confirm, R.id.login_name_edit, "13800000009")
        type(confirm, R.id.login_code_edit, "1234")
        click(confirm.findViewById(R.id.modify_phone_commit))
        waitUntil("wrong code") { lastToast() == "验证码错误" }
        // Reading the user back confirms the failed change left the stored number untouched.
        assertEquals("13800000000", user().mobilePhone)

        type(confirm, R.id.login_name_edit, "13800000009")
        type(confirm, R.id.login_code_edit, sendCode(confirm.findViewById(R.id.login_code_btn), "13800000009"))
        click(confirm.findViewById(R.id.modify_phone_commit))
        waitUntil("changed") { confirm.isFinishing }
        assertEquals("更改成功", lastToast())
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        // Hands the confirm screen's OK result back to the verify screen, which must then finish
        // too.
        shadowOf(verify).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).resultIntent)
        assertTrue(verify.isFinishing)
        assertEquals("13800000009", MyApplication.userInfo!!.mobilePhone)
        assertEquals("13800000009", user().mobilePhone)
    }

    @Test
    fun tradePasswordSetThenChangedAndSentEncrypted() {
        signIn()
        val setting = launch(SettingActivity::class.java).get()
        // Two rounds, the first setting a password and the second changing it; each pair holds the
        // password and a differing repeat.
        for ((password, wrong) in listOf("123456" to "654321", "202405" to "202406")) {
            click(setting.findViewById(R.id.psw_setting))
            val verifyIntent = awaitStarted(VerifyCodeActivity::class.java)
            assertEquals("psw", verifyIntent.getStringExtra("type"))
            val verify = launch(VerifyCodeActivity::class.java, verifyIntent).get()
            val pswIntent = passSmsCheck(verify, TradePswActivity::class.java)
            val psw = launch(TradePswActivity::class.java, pswIntent).get()
            val pad = psw.findViewById<View>(R.id.psw_container)
            // A first entry of six digits moves on to the confirmation prompt.
            keypad(pad, password)
            assertEquals("请再次输入确认", text(psw, R.id.trade_psw_lable))
            keypad(pad, wrong)
            assertEquals("两次输入密码不一致", text(psw, R.id.trade_psw_error))
            // Six deletes clear the wrong repeat before the right one is typed, which saves and
            // finishes the screen.
            keypad(pad, "<<<<<<$password")
            waitUntil("saved") { psw.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(psw).resultCode)
            // The local user flag shows a trade password is now set.
            assertEquals("1", MyApplication.userInfo!!.isSettingJYpwd)
            shadowOf(verify).receiveResult(pswIntent, Activity.RESULT_OK, shadowOf(psw).resultIntent)
            assertTrue(verify.isFinishing)
            // The backend accepts the new password encrypted the way the app sends it.
            assertTrue(tradePasswordIs(password))
        }
        // After the change the first password no longer validates.
        assertFalse(tradePasswordIs("123456"))
    }

    @Test
    fun wechatBoundInSettingsThenUntied() {
        signIn()
        val setting = launch(SettingActivity::class.java).get()
        val bind = open(UntyingWeChatActivity::class.java, setting, R.id.weixin_binding)
        // An unbound account shows placeholder text and a bind button on the same screen used to
        // unbind.
        assertEquals("暂未绑定微信", text(bind, R.id.user_nickname))
        assertEquals("绑定微信", text(bind, R.id.untyning_wechat))
        click(bind.findViewById(R.id.untyning_wechat))
        clickInDialog(R.id.commit)
        // The bind request cannot reach an uninstalled WeChat and only shows a toast.
        assertEquals("您还未安装微信客户端", lastToast())

        // a stand-in for the WeChat app grants the sign-in
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer("wx-code-7")).setup()
        // The broadcast from WXEntryActivity carries the code to the bind screen, which finishes
        // once bound.
        waitUntil("bound") { bind.isFinishing }
        assertEquals("微信用户绑定成功！", lastToast())
        assertEquals("1", MyApplication.userInfo!!.isBDweixin)
        // Binding also stores the WeChat portrait under the backend's oss path, named after the
        // account's number.
        assertTrue(user().portrait!!.startsWith(backend.url() + "/oss/weixin/13800000000_"))

        // Opening the screen again now shows the unbind action.
        val untie = open(UntyingWeChatActivity::class.java, setting, R.id.weixin_binding)
        assertEquals("解除绑定", text(untie, R.id.untyning_wechat))
        click(untie.findViewById(R.id.untyning_wechat))
        clickInDialog(R.id.commit)
        waitUntil("untied") { untie.isFinishing }
        assertEquals("微信解绑成功", lastToast())
        // Untying resets the local flag to unbound.
        assertEquals("0", MyApplication.userInfo!!.isBDweixin)
    }

    @Test
    fun personalDataEditsNameAndPortrait() {
        signIn()
        val setting = launch(SettingActivity::class.java).get()
        val data = open(PersonalDataActivity::class.java, setting, R.id.personal_data)
        assertEquals("用户0000", text(data, R.id.tv_personal_name))
        assertEquals("13800000000", text(data, R.id.tv_personal_phone))

        click(data.findViewById(R.id.layout_personal_name))
        // The rename dialog's text field is filled directly before confirming.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_content).setText("小明")
        clickInDialog(R.id.confirm_btn)
        waitUntil("renamed") { text(data, R.id.tv_personal_name) == "小明" }
        assertEquals("小明", user().nickName)

        click(data.findViewById(R.id.layout_personal_portrait))
        // The portrait entry opens a picker with ACTION_PICK; a 3-byte file is returned as the
        // picked image.
        val pick = awaitStarted(Intent.ACTION_PICK)
        val picture = File(app.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(data).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The upload's URL is stored on the local user once the picked file has been sent.
        waitUntil("portrait") { MyApplication.userInfo!!.portrait!!.contains("/portrait/13800000000_") }
        val url = MyApplication.userInfo!!.portrait!!
        // Downloading the stored portrait URL must give back exactly the 3 uploaded bytes.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(3, it.body()!!.bytes().size) }
    }

    @Test
    fun aboutUsCallsHotlineOpensAgreementsAndTakesFeedback() {
        val about = launch(AboutUsActivity::class.java).get()
        // The hotline is shown with dashes while the dialled URI below holds only digits.
        waitUntil("hotline") { text(about, R.id.customer_service_phone) == "400-1234-567" }
        assertEquals("shop_kefu01", text(about, R.id.company_wechat))

        // the line chosen before the permission prompt is the one dialled after the grant
        click(about.findViewById(R.id.complant_phone))
        clickInDialog(R.id.commit)
        // Dialling first asks for CALL_PHONE; the test grants it and feeds the result back by hand
        // with request code 1.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(about).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        about.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Uri.parse("tel:02855501234"), awaitStarted(Intent.ACTION_CALL).data)
        // With the permission now held, the hotline entry dials straight after its dialog.
        click(about.findViewById(R.id.contact_customer_service))
        clickInDialog(R.id.commit)
        val call = awaitStarted(Intent.ACTION_CALL)
        assertEquals(Uri.parse("tel:4001234567"), call.data)

        val agreements = open(AppAgreementActivity::class.java, about, R.id.user_use_private_agreement)
        val page = open(PublicH5Activity::class.java, agreements, R.id.private_agreement)
        assertEquals("隐私协议", text(page, R.id.title_tv))
        // The agreement page loads the privacy-policy URL from the start config into its WebView.
        assertEquals(MyApplication.appStartConfig!!.usePrivatePolicy, shadowOf(page.findViewById<WebView>(R.id.public_webview)).lastLoadedUrl)
        click(about.findViewById(R.id.company_about))
        // The company entry passes its page URL from the config as the url extra.
        assertEquals(MyApplication.appStartConfig!!.aboutHsb, awaitStarted(PublicH5Activity::class.java).getStringExtra("url"))

        val feedback = open(UserFeedbackActivity::class.java, about, R.id.user_feedback)
        // Permission is denied again so the feedback screen's call also goes through the request
        // path.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        click(feedback.findViewById(R.id.complant_phone))
        // The dialog title shows the feedback screen's number with dashes; the dialled URI strips
        // them.
        assertEquals("拨打电话:  010-1234-5678 ?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        clickInDialog(R.id.commit)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        feedback.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Uri.parse("tel:01012345678"), awaitStarted(Intent.ACTION_CALL).data)
        // Feedback is checked for emptiness, then for a minimum of fifteen characters: the
        // 3-character text is refused, the 18-character one is sent and the screen closes.
        click(feedback.findViewById(R.id.feedback_commit))
        assertEquals("请输入反馈内容", lastToast())
        type(feedback, R.id.user_feedback_edit, "太慢了")
        click(feedback.findViewById(R.id.feedback_commit))
        assertEquals("至少输入十五个字符！", lastToast())
        type(feedback, R.id.user_feedback_edit, "搜索结果能按距离排序就更方便了，谢谢")
        click(feedback.findViewById(R.id.feedback_commit))
        assertEquals("提交成功", lastToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun contactPagesWorkWithoutTheServiceNumbersInTheConfig() {
        // Clearing the cached config makes the screen load it again from the settings record, here
        // without the WeChat service id.
        MyApplication.appStartConfig = null
        seed("settings").remove("kefuWeiXin")
        val about = launch(AboutUsActivity::class.java).get()
        waitUntil("hotline") { text(about, R.id.customer_service_phone) == "400-1234-567" }
        // A missing WeChat id shows as an empty label rather than failing.
        assertEquals("", text(about, R.id.company_wechat))

        seed("settings").remove("kefu400")
        MyApplication.appStartConfig = null
        val feedback = launch(UserFeedbackActivity::class.java).get()
        waitUntil("config") { MyApplication.appStartConfig != null }
        click(feedback.findViewById(R.id.contact_customer_service)) // no number: nothing to dial
        assertTrue(feedback.fragmentManager.fragments.none { it is TestingDialog })
        // Reset so later tests load the config afresh.
        MyApplication.appStartConfig = null
    }
}
