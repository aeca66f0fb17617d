package com.dallator.hsuser

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.dallator.hsuser.activity.BindingActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.Constants
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.wxapi.WXEntryActivity
import com.st.milaysport.utils.SPUtils
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** Helpers of the account tests: typing, dialogs, started screens and the WeChat app's answer. */
abstract class AccountTestBase : AppTest() {

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    /**
     * Both INVISIBLE and GONE count as not visible.
     */
    fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Waits for an activity of class [cls] to be started, passing over others (such as permission requests). */
    fun awaitStarted(cls: Class<*>) = awaitStarted(cls.simpleName) { it.component?.className == cls.name }

    fun awaitStarted(action: String) = awaitStarted(action) { it.action == action }

    private fun awaitStarted(what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitUntil("$what started") {
            // Drains the started-activity queue: non-matching intents are dropped, and `?: break`
            // leaves the loop when the queue is empty, so the next poll looks only at activities
            // started later.
            while (found == null) found = (shadowOf(app).nextStartedActivity ?: break).takeIf(match)
            found != null
        }
        // Cannot be null here, because waitUntil returns only once `found` is set and otherwise
        // fails the test.
        return found!!
    }

    /**
     * What the WeChat app sends back after the user grants sign-in: the SendAuth answer addressed to
     * the app's wxapi.WXEntryActivity, with the token and checksum extras the SDK's MMessageActV2 adds.
     */
    fun wechatAnswer(code: String): Intent {
        val extras = Bundle()
        SendAuth.Resp().apply { this.code = code; state = "hs_user_wx_login"; errCode = BaseResp.ErrCode.ERR_OK }.toBundle(extras)
        val content = "weixin://sendresp?appid=" + Constants.WEIXINAPI
        return Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
    }

    /** Clicks [button] to have a code sent to [phone], waits until the app shows it was sent, and gives the code. */
    fun sendCode(button: View, phone: String): String {
        // Clears earlier toasts so an old "已发送" from a previous send cannot satisfy the wait
        // below.
        ShadowToast.reset()
        click(button)
        waitUntil("sms sent") { lastToast() == "已发送" }
        // The code the backend recorded for this phone; `!!` fails the test if none was sent.
        return backend.smsCode(phone)!!
    }

    /** Clicks the view [id] of the dialog shown last. */
    fun clickInDialog(id: Int) = click(ShadowDialog.getLatestDialog().findViewById<View>(id))
}

/** Sign-in jobs: phone and SMS code, forced logout, WeChat sign-in with first-time phone binding. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AccountTestBase() {

    /** The login screen as the Mine tab opens it for a signed-out user. */
    private fun loginFromMineTab(): ActivityController<LoginActivity> {
        val main = launch(MainActivity::class.java).get()
        // Runs main-looper tasks posted with up to 200 ms delay before the Mine tab is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        click(main.findViewById(R.id.tab_rbo_mine))
        // Builds the login screen from the intent MainActivity actually started, not from a fresh
        // one.
        return launch(LoginActivity::class.java, nextStarted(main, LoginActivity::class.java))
    }

    @Test
    fun phoneAndCodeChecksThenSmsSignInRegistersNewNumberWithInvitationCode() {
        val login = loginFromMineTab().get()

        click(login.findViewById(R.id.login_code_btn))
        // An empty number is refused before any code is requested.
        assertTrue(visible(login, R.id.login_name_error))
        assertEquals("请填写手机号码", text(login, R.id.login_name_error))
        // Eleven digits with a leading 2 is still refused.
        type(login, R.id.login_name_edit, "23800000001")
        click(login.findViewById(R.id.login_code_btn))
        assertEquals("手机号有误，请重新输入", text(login, R.id.login_name_error))
        // Ten digits is refused by the login button as well as the code button.
        type(login, R.id.login_name_edit, "1380000000")
        click(login.findViewById(R.id.login_btn))
        assertEquals("手机号有误，请重新输入", text(login, R.id.login_name_error))

        // a right number: the code is sent, the button counts down, an unknown number asks for an invitation code
        type(login, R.id.login_name_edit, "13800000001")
        // Typing a valid number hides the earlier error.
        assertFalse(visible(login, R.id.login_name_error))
        assertFalse(visible(login, R.id.login_invitation_code_ly))
        val code = sendCode(login.findViewById(R.id.login_code_btn), "13800000001")
        // The invitation field appears only after the send, for a number the backend does not
        // know.
        waitUntil("invitation field") { visible(login, R.id.login_invitation_code_ly) }
        // The code button stays disabled while the countdown runs.
        assertFalse(login.findViewById<View>(R.id.login_code_btn).isEnabled)
        waitUntil("countdown") { text(login, R.id.login_code_btn) == "获取验证码(60)" }

        click(login.findViewById(R.id.login_btn))
        assertEquals("请输入验证码", text(login, R.id.msg_code_error))
        // Two digits is refused as too short; the code must have 4 digits.
        type(login, R.id.login_code_edit, "12")
        click(login.findViewById(R.id.login_btn))
        assertEquals("请输入4位验证码", text(login, R.id.msg_code_error))
        // Picks a code guaranteed to differ from the real one.
        type(login, R.id.login_code_edit, if (code == "0000") "1111" else "0000")
        click(login.findViewById(R.id.login_btn))
        waitUntil("wrong code refused") { lastToast() == "验证码错误" }
        // A refused code leaves the user signed out.
        assertNull(MyApplication.userInfo)

        type(login, R.id.login_invitation_code_edit, "INVITE01")
        type(login, R.id.login_code_edit, code)
        click(login.findViewById(R.id.login_btn))
        waitUntil("signed in") { login.isFinishing }
        assertEquals("13800000001", MyApplication.userInfo!!.mobilePhone)
        // The newly registered account starts with 500 points at this backend.
        assertEquals("500", MyApplication.userInfo!!.jifenAmount)
        val token = SPUtils.get(app, "userToken", "") as String
        assertTrue(token.isNotEmpty())
        // The stored token is also the header sent with later requests.
        assertEquals(token, OkHttpKit.myHeaders["userToken"])
    }

    @Test
    fun forcedLogoutShowsDialogAndClosingGoesToMain() {
        // as MyReceiver starts it when the account signed in elsewhere
        val login = launch(LoginActivity::class.java, Intent(app, LoginActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isForceLogout", true)).get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("您的账号已在其他设备登录，请重新登录", shadowOf(dialog).message)
        // Dismisses the dialog so the close button beneath it can be clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        click(login.findViewById(R.id.close_btn))
        nextStarted(login, MainActivity::class.java)
        // Closing after a forced logout starts MainActivity without finishing the login screen.
        assertFalse(login.isFinishing)
    }

    @Test
    fun wechatSignInBindsPhoneFirstTimeAndSignsStraightInAfterwards() {
        val first = loginFromMineTab()
        val login = first.get()
        click(login.findViewById(R.id.wechat_login))
        // No WeChat client is installed under Robolectric, so the button only shows this toast.
        assertEquals("您还未安装微信客户端", lastToast())

        // an answer whose code the token endpoint refuses shows WeChat's error
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer(" ")).setup()
        waitUntil("refused") { lastToast() == "invalid code" }

        // a stand-in for the WeChat app answers the sign-in: unknown WeChat user -> bind a phone
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer("wx-code-1")).setup()
        val binding = launch(BindingActivity::class.java, awaitStarted(BindingActivity::class.java)).get()
        assertTrue(ShadowToast.showedToast("首次微信登录，请绑定手机号"))
        type(binding, R.id.login_name_edit, "13800000002")
        val code = sendCode(binding.findViewById(R.id.login_code_btn), "13800000002")
        waitUntil("invitation field") { visible(binding, R.id.login_invitation_code_ly) }
        type(binding, R.id.login_code_edit, code)
        click(binding.findViewById(R.id.login_btn))
        waitUntil("bound") { binding.isFinishing }
        assertEquals("微信用户绑定成功！", lastToast())
        awaitStarted(MainActivity::class.java)
        val user = MyApplication.userInfo!!
        assertEquals("13800000002", user.mobilePhone)
        assertEquals("1", user.isBDweixin)
        assertTrue(user.nickName!!.startsWith("微信用户"))
        // the WeChat avatar went to object storage through the OSS token call
        var stored: LoginEntity? = null
        Api.getUerInfo(callback<LoginEntity> { stored = it })
        waitUntil("user") { stored != null }
        // The portrait URL must start with the backend's own URL, then /oss/weixin/, then the
        // bound phone and an underscore.
        assertTrue(stored!!.data.portrait!!.startsWith(backend.url() + "/oss/weixin/13800000002_"))

        // the same WeChat user again: signed in without binding
        first.destroy()
        CommonUtils.uninstallUser()
        val again = launch(LoginActivity::class.java).get()
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer("wx-code-1")).setup()
        waitUntil("signed in") { again.isFinishing }
        assertEquals("13800000002", MyApplication.userInfo!!.mobilePhone)
        // Drains every remaining started activity and fails if any of them is BindingActivity.
        while (true) assertFalse(BindingActivity::class.java.name == (shadowOf(app).nextStartedActivity ?: break).component?.className)
    }
}
