/*
 * One list serves two levels. loadAreas(null) fills it with top-level entries, and a tap while
 * city is null stores that entry in city and reloads the list with its children. A tap while city
 * is set hands both entries to choose, which writes them into MyApplication, raises the refresh
 * flags, returns RESULT_OK and closes. city is the only record of which level is shown, so back
 * clears it and reloads the top level.
 */
package com.dallator.hsuser.activity

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api

/**
 * Choose a city, then one of its areas; the choice becomes the app's address and point, and the
 * home and business tabs reload for it.
 */
class SelectAddressActivity : BaseActivity() {
    /**
     * Backing list of the ListView adapter, refilled in place on every load.
     */
    private val areas = ArrayList<AreaEntity.DataBean>()
    /**
     * Null while top-level entries are listed; the tapped top-level entry while its children are
     * listed.
     */
    private var city: AreaEntity.DataBean? = null

    override fun initViews() {
        setContentView(R.layout.activity_select_address)
        findViewById<TextView>(R.id.title_tv).text = "选择地址"
        // Shows the current city name and address joined by a space.
        findViewById<TextView>(R.id.tv_current_address).text = MyApplication.defaultCityName + " " + MyApplication.defaultAddress
        val list = findViewById<ListView>(R.id.address_list)
        list.adapter = object : CommonAdapter<AreaEntity.DataBean>(context, areas, R.layout.item_simple_text) {
            override fun convert(helper: ViewHolder, item: AreaEntity.DataBean) {
                helper.getView<TextView>(R.id.txt_tv).text = item.name
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val area = areas[position]
            if (city == null) {
                city = area
                loadAreas(area.id)
            } else {
                choose(city!!, area)
            }
        }
        loadAreas(null)
    }

    private fun loadAreas(parent: String?) {
        // The progress dialog is cancelable here, so the user can dismiss it while a level loads.
        showProgessDialog(true)
        Api.getAreaList(parent, object : Cback<AreaEntity> {
            override fun onSuccess(data: AreaEntity) {
                runOnUiThread {
                    dialogCancel()
                    // The old level's entries are dropped before the new ones are added. A null
                    // reply leaves the list empty.
                    areas.clear()
                    data.data?.let { areas.addAll(it) }
                    (findViewById<ListView>(R.id.address_list).adapter as CommonAdapter<*>).notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                dialogCancel()
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    private fun choose(city: AreaEntity.DataBean, area: AreaEntity.DataBean) {
        // Each null field keeps the app-wide value it had, so an incomplete entry never blanks it.
        MyApplication.defaultCityId = city.id ?: MyApplication.defaultCityId
        MyApplication.defaultCityName = city.name ?: MyApplication.defaultCityName
        MyApplication.defaultAddress = area.name ?: MyApplication.defaultAddress
        // The point falls back from area to city to the current value. For example, an area with
        // no lat under a city with lat 30.5 gives 30.5.
        MyApplication.lat = area.lat ?: city.lat ?: MyApplication.lat
        MyApplication.lnt = area.lon ?: city.lon ?: MyApplication.lnt
        MyApplication.isNeedRefreshAddress = true
        MyApplication.isNeedRefreshBussinessData = true
        // RESULT_OK tells the caller that a choice was made.
        setResult(RESULT_OK)
        finish()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> {
                // From the areas of a city, back returns to the cities.
                if (city != null) {
                    city = null
                    loadAreas(null)
                } else {
                    finish()
                }
            }
        }
    }
}
