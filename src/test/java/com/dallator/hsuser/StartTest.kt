/*
 * Checks the start path against the layout: the launcher entry must be WelcomeActivity, which must
 * lead to MainActivity with three tabs over a three-page pager. The jl tab moves the pager. Once
 * settings have loaded, the mine tab opens LoginActivity and leaves the pager where it was.
 */
package com.dallator.hsuser

import android.content.Intent
import android.widget.RadioGroup
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.activity.WelcomeActivity
import com.dallator.hsuser.view.NoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun launcherOpensMainWithThreeTabsAndMineAsksForLogin() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        val welcome = launch(WelcomeActivity::class.java, launch).get()
        val main = launch(MainActivity::class.java, nextStarted(welcome, MainActivity::class.java)).get()

        val tabs = main.findViewById<RadioGroup>(R.id.main_radio_group)
        assertEquals(3, tabs.childCount)
        val pager = main.findViewById<NoScrollViewPager>(R.id.main_viewpager)
        assertEquals(3, pager.adapter!!.count)
        click(main.findViewById(R.id.tab_rbo_jl))
        // Pages count from 0, so 1 is the second page.
        assertEquals(1, pager.currentItem)

        // settings fetched at start
        waitUntil("app settings") { MyApplication.appStartConfig != null }

        click(main.findViewById(R.id.tab_rbo_mine))
        assertNotNull(nextStarted(main, LoginActivity::class.java))
        assertEquals(1, pager.currentItem)
    }
}
