/*
 * Hosts the main screen: three fragments in a pager that cannot be swiped, switched by a
 * radio-group tab bar. The mine page is shown only when MyApplication.userInfo is set; otherwise
 * LoginActivity opens. onNewIntent, onResume and the tab listener all move the pager, and the back
 * key must be pressed twice to finish.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.View
import android.widget.RadioGroup
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.MainAdapter
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.fragment.BusinessCenterFragment
import com.dallator.hsuser.fragment.HomeFragment
import com.dallator.hsuser.fragment.MineFragment
import com.dallator.hsuser.interfaces.Response
import com.dallator.hsuser.update.UpdateManager
import com.dallator.hsuser.view.NoScrollViewPager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {
    // Pages in tab order: 0 home, 1 business center, 2 mine; the tab and resume logic depend on
    // these indices.
    private val fragments = ArrayList<Fragment>()

    override fun initViews() {
        setContentView(R.layout.activity_main)
        initViewPager()
        setDefaultFragment()
        update()
    }
    private fun update() {
        // The callback ignores the result string, so nothing here reacts to the check's outcome.
        val up = UpdateManager(getContext(), object : Response {
            override fun response(result: String) {
            }
        })
        up.checkUpdate()
    }
    override fun clickButton(v: View) {

    }

    override fun onCheckedChanged(p0: RadioGroup?, checkedId: Int) {

        when (checkedId) {
            R.id.tab_rbo_home -> {
                main_viewpager.currentItem = 0
            }
            R.id.tab_rbo_jl -> {
                main_viewpager.currentItem = 1
            }
            R.id.tab_rbo_mine -> {
                // With no user the page stays put and the mine button stays checked; onResume
                // resolves this on return.
                if (MyApplication.userInfo == null) {
                    val intent = Intent(getContext(), LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    main_viewpager.currentItem = 2
                }
            }
        }
    }

    // Set from a new intent's extra, then consumed once by onResume, which resets it.
    private var useIntegral = false
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra("useIntegral")) {
            useIntegral = intent.getBooleanExtra("useIntegral", false)
        }
    }
    private fun initViewPager() {
        fragments.add(HomeFragment())
        fragments.add(BusinessCenterFragment())
        fragments.add(MineFragment())
        main_viewpager.setNoScroll(true)
        main_radio_group.setOnCheckedChangeListener(this)
        // A limit of 3 with three pages keeps every fragment alive across tab switches.
        main_viewpager.offscreenPageLimit = 3
        val adapter = MainAdapter(supportFragmentManager, fragments)
        main_viewpager.setAdapter(adapter)

        // After 100 ms, finishes any LoginActivity or WelcomeActivity still held in their instance
        // fields, so back cannot return to them.
        Handler().postDelayed({
            LoginActivity.instance?.finish()
            WelcomeActivity.instance?.finish()
        },100)
    }

    // 返回键退出程序标识
    private var mExitTime: Long = 0
    private fun setDefaultFragment() {
        main_viewpager.currentItem = 0
        tab_rbo_home.isChecked = true
    }

    override fun onResume() {
        super.onResume()
        // Checking home here fires onCheckedChanged, which moves the pager on to page 0.
        if (main_radio_group.checkedRadioButtonId == R.id.tab_rbo_mine) {
            if (MyApplication.userInfo == null) {
                main_viewpager.currentItem = 1
                tab_rbo_home.isChecked = true
            } else {
                main_viewpager.currentItem = 2
                tab_rbo_mine.isChecked = true
            }
        }
        if (useIntegral) {
            main_viewpager.currentItem = 0
            tab_rbo_home.isChecked = true
            useIntegral = false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mExitTime starts at 0, so the first press always shows the hint; presses at t and
            // t+1500 ms exit, at t and t+2500 ms the hint shows again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                showMessage( "再按一次退出程序" + resources.getString(R.string.app_name))
                mExitTime = System.currentTimeMillis()
            } else {
                finish();
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
