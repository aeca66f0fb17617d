/*
 * Checks two app-wide reactions: push broadcasts and the update dialog that the main screen shows
 * from the start-up settings. push imitates the JPush library delivering an intent to the app and
 * runs the main looper, so the receiver has handled it before the next assertion. The sign-out
 * test relies on its order: a message for another device, then one carrying this device's UUID,
 * then an opened notification. updateDialogAt sets the installed version code before launching the
 * main screen and returns the update dialog if one is shown, so the three version tests differ
 * only in the number they pass.
 */
package com.dallator.hsuser

import android.app.ActivityManager
import android.app.DialogFragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.dialog.UpdateDialog
import com.dallator.hsuser.utils.CommonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushUpdateTest : AppTest() {

    /**
     * The package name is added as the category so the broadcast matches receivers registered for
     * this package; idle() runs the delivery on the main looper before returning.
     */
    private fun push(action: String, extras: Map<String, String>) {
        val intent = Intent(action).addCategory(app.packageName)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMessageForThisDeviceSignsTheUserOutAndAnOpenedNotificationOpensMain() {
        signIn()
        // Gives the activity manager a running task topped by the main screen for the push
        // handling to find.
        val task = ActivityManager.RunningTaskInfo()
        task.topActivity = ComponentName(app, MainActivity::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))

        // A title that is not this device's UUID leaves the user signed in.
        push("cn.jpush.android.intent.MESSAGE_RECEIVED", mapOf("cn.jpush.android.EXTRA" to """{"title":"another-device"}"""))
        assertNotNull(MyApplication.userInfo)

        val uuid = CommonUtils.getUUID(app)
        // A title equal to this device's UUID clears the user and forces the login screen, flagged
        // as a forced logout.
        push("cn.jpush.android.intent.MESSAGE_RECEIVED", mapOf("cn.jpush.android.EXTRA" to """{"title":"$uuid"}"""))
        assertNull(MyApplication.userInfo)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isForceLogout", false))

        push("cn.jpush.android.intent.NOTIFICATION_OPENED", mapOf("cn.jpush.android.ALERT" to "新红包"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Starts the main screen as an installed app of the given version code; the stand-in offers version 1, forced below 0. */
    private fun updateDialogAt(versionCode: Int): UpdateDialog? {
        // Changes the version code Robolectric reports for the installed app, the number the
        // start-up settings are compared with.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = versionCode
        val main = launch(MainActivity::class.java).get()
        waitUntil("settings") { MyApplication.appStartConfig != null }
        return main.fragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull() as UpdateDialog?
    }

    @Test
    fun sameVersionShowsNothing() {
        assertNull(updateDialogAt(1))
    }

    @Test
    fun olderVersionOffersTheUpdateWhichOpensTheDownloadPage() {
        // Version 0 gets a dialog that can be dismissed; its confirm opens the download address
        // from the start-up settings in a viewer.
        val dialog = updateDialogAt(0)!!
        assertTrue(dialog.isCancelable)
        click(dialog.dialog.findViewById(R.id.commit))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(MyApplication.appStartConfig!!.url, view.dataString)
    }

    @Test
    fun forcedUpdateCannotBeClosed() {
        // Version -1 gets the forced kind, which cannot be cancelled.
        val dialog = updateDialogAt(-1)!!
        assertFalse(dialog.isCancelable)
    }
}
