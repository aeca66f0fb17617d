/*
 * Fills a grid with hot search keys from Api.hotListKey. A search runs from a tapped key or from
 * the typed text, and opens SearchShopActivity for a result. When that screen returns result code
 * 1001, its "text" extra is put into the search box for editing. The grid adapter and the hot-key
 * callback share hotKeys, which is refilled in place so the adapter keeps seeing it.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.entity.HotListKeyEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api

/**
 * Search box with the hot keys; a search opens SearchShopActivity, whose search box brings the key
 * back here to edit.
 */
class SearchActivity : BaseActivity() {
    /**
     * Backing list of the grid adapter; it is cleared and refilled rather than replaced.
     */
    private val hotKeys = ArrayList<String>()

    override fun initViews() {
        setContentView(R.layout.activity_search)
        val grid = findViewById<GridView>(R.id.search_hot_grid)
        grid.adapter = object : CommonAdapter<String>(context, hotKeys, R.layout.item_simple_text) {
            override fun convert(helper: ViewHolder, item: String) {
                helper.getView<TextView>(R.id.txt_tv).text = item
            }
        }
        // One grid cell per entry, so the position indexes hotKeys directly.
        grid.setOnItemClickListener { _, _, position, _ -> search(hotKeys[position]) }
        Api.hotListKey(object : Cback<HotListKeyEntity> {
            override fun onSuccess(data: HotListKeyEntity) {
                runOnUiThread {
                    // Clearing first keeps a repeated load from duplicating keys. A null reply
                    // leaves the grid empty.
                    hotKeys.clear()
                    data.data?.let { hotKeys.addAll(it) }
                    (grid.adapter as CommonAdapter<*>).notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    private fun search(key: String) {
        // Empty or whitespace-only input, e.g. "  ", shows a prompt and opens nothing.
        if (key.isBlank()) {
            showMessage("请输入搜索内容")
            return
        }
        // The key is trimmed, so " tea " is sent as "tea". Request code 0 is not checked on
        // return.
        startActivityForResult(Intent(context, SearchShopActivity::class.java).putExtra("key", key.trim()), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1001 is acted on, whatever the request code. Without data the box is
        // set to empty.
        if (resultCode == 1001) {
            findViewById<EditText>(R.id.et_search).setText(data?.getStringExtra("text"))
        }
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> finish()
            // The typed text goes through the same blank check as a tapped key.
            R.id.tv_search -> search(findViewById<EditText>(R.id.et_search).text.toString())
        }
    }
}
