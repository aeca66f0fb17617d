package com.dallator.hsuser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.LoginTokenEntity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.CommonUtils
import com.dallator.hsuser.utils.RSAUtils
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.util.Timer
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/**
 * Runs each test against a fresh backend stand-in on a free loopback port.
 */
abstract class AppTest {
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        // Port 0 lets the system pick a free port, so tests never collide on one.
        backend = BackendServer.start(0)
        // OkHttpKit reads this property as the base URL of every request.
        System.setProperty(OkHttpKit.BACKEND_PROPERTY, backend.url())
    }

    @After
    fun stopBackend() {
        // the app's SMS countdowns and unfinished requests would post to the main looper while the next
        // test is set up, before it has an application
        for (stage in Stage.values()) for (activity in ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
            // Cancels every Timer field of every live activity, including the SMS countdown
            // timers.
            activity.javaClass.declaredFields.filter { it.type == Timer::class.java }
                .forEach { it.isAccessible = true; (it.get(activity) as Timer?)?.cancel() }
        // Reads Api's private pool by reflection and waits until it has no running request.
        val requests = Api::class.java.getDeclaredField("threadPool").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        waitUntil("requests done") { requests.activeCount == 0 }
        // Signs out so the next test starts without a user.
        CommonUtils.uninstallUser()
        backend.stop()
        // Cleared so a stale URL never leaks into the next test.
        System.clearProperty(OkHttpKit.BACKEND_PROPERTY)
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Lets queued main-thread work run until [done] holds, while requests finish on their threads. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        // Ten-second deadline; after it the test fails with the name given in `what`.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Idles the main looper before checking `done`, so callbacks posted from request
            // threads run first.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives the request threads time to progress between polls.
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** The next activity the given one started, checked to be of class [cls]; permission requests are passed over. */
    fun nextStarted(from: Activity, cls: Class<*>): Intent {
        var intent = shadowOf(from).nextStartedActivity
        // Permission request intents are skipped, so only the screen itself is checked.
        while (intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") intent = shadowOf(from).nextStartedActivity
        if (intent == null) throw AssertionError("nothing started")
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component?.className}")
        return intent
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun click(view: View) {
        view.performClick()
        // Runs whatever the click posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Signs [phone] in with an SMS code, as LoginActivity does, and loads the user. */
    fun signIn(phone: String = "13800000000") {
        // One slot serves both calls: it already holds the SMS reply, so the token wait checks the
        // type instead of non-null.
        val done = arrayOfNulls<Any>(1)
        Api.getSms(phone, "LOGIN_REGISTER", callback<BaseEntity> { done[0] = it })
        waitUntil("sms") { done[0] != null }
        Api.accountLogin(phone, backend.smsCode(phone)!!, callBack = callback<LoginTokenEntity> { done[0] = it })
        waitUntil("token") { done[0] is LoginTokenEntity }
        CommonUtils.installUser((done[0] as LoginTokenEntity).data.userToken!!, app)
        Api.getUerInfo(callback<LoginEntity> { MyApplication.userInfo = it.data })
        waitUntil("user") { MyApplication.userInfo != null }
    }

    /** [password] encrypted with the key the backend hands out, as the app sends trade passwords. */
    fun encrypted(password: String): String {
        var rsa: RSAEntity? = null
        Api.getRsa(callback { rsa = it })
        waitUntil("rsa key") { rsa != null }
        // Encrypts with the public key built from the modulus and exponent the backend returned.
        return RSAUtils.encrypt(RSAUtils.getPublicKey(rsa!!.data.modulus, rsa!!.data.exponent)!!, password)!!
    }

    /** Sets the signed-in user's trade password as TradePswActivity does (RSA-encrypted), and reloads the user. */
    fun setTradePassword(password: String = "123456") {
        var done = false
        Api.upDateTradePsword(encrypted(password), callback<BaseEntity> { done = true })
        waitUntil("trade password") { done }
        // Cleared first so the wait sees the reloaded user, not the old one.
        MyApplication.userInfo = null
        Api.getUerInfo(callback<LoginEntity> { MyApplication.userInfo = it.data })
        waitUntil("user") { MyApplication.userInfo != null }
    }

    /** The signed-in user's points balance at the backend. */
    fun walletBalance(): String {
        var amount: String? = null
        Api.getWalletInfo(callback<IntegralInfoEntity> { amount = it.data.amount })
        waitUntil("wallet") { amount != null }
        return amount!!
    }

    /** Opens the Mine tab of a new MainActivity, clicks [entry] and gives the intent it started ([cls]). */
    fun fromMine(entry: Int, cls: Class<*>): Intent {
        val main = launch(MainActivity::class.java).get()
        click(main.findViewById(R.id.tab_rbo_mine))
        // Drops whatever the tab click started, so nextStarted sees only what `entry` started.
        shadowOf(main).clearNextStartedActivities()
        click(main.findViewById(entry))
        return nextStarted(main, cls)
    }

    /** The last shown dialog fragment of type [T] on [activity]. */
    inline fun <reified T : android.app.Fragment> shownDialog(activity: Activity): T =
        activity.fragmentManager.fragments.filterIsInstance<T>().last()

    /** Presses the digit keys of a password keypad (password_keybord_ly) inside [root]. */
    fun typeDigits(root: View, digits: String) {
        val keys = intArrayOf(R.id.psw_zero, R.id.psw_one, R.id.psw_two, R.id.psw_three, R.id.psw_four,
            R.id.psw_five, R.id.psw_six, R.id.psw_seven, R.id.psw_eight, R.id.psw_nine)
        // `c - '0'` indexes `keys`; any character other than 0–9 falls outside the array.
        for (c in digits) click(root.findViewById(keys[c - '0']))
    }

    /** One section of the backend's seed data, to change for this test. */
    fun seed(section: String): JsonObject =
        (BackendServer::class.java.getDeclaredField("seed").apply { isAccessible = true }.get(backend) as JsonObject).getAsJsonObject(section)

    /** Runs [block] while requests go to a loopback port nothing listens on. */
    fun offline(block: () -> Unit) {
        // Binds a free port and closes it at once, so the URL points at a port nothing listens on.
        System.setProperty(OkHttpKit.BACKEND_PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The backend URL is restored even if `block` throws.
        try { block() } finally { System.setProperty(OkHttpKit.BACKEND_PROPERTY, backend.url()) }
    }

    /** A callback that hands successes to [onSuccess] and fails the test on errors. */
    fun <T> callback(onSuccess: (T) -> Unit) = object : Cback<T> {
        override fun onSuccess(data: T) = onSuccess(data)
        // Any error reply fails the test, with the code and the text in the message.
        override fun onErr(errCode: String, errorDesc: String) = fail("$errCode $errorDesc")
    }
}
