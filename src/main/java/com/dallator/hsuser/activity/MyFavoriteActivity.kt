/*
 * Shows the user's favourite shops in a swipe-refreshable list, fetched page by page from
 * Api.getShopconllection and drawn by an anonymous CommonAdapter. setContentView binds the swipe
 * layout and the empty-state text, and initMyViews attaches the adapter to the ListView.
 * Pull-to-refresh, load-more and every resume after the first all call loadData. That method reads
 * the inherited pageNumber and passes each page to updateData on the UI thread.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

class MyFavoriteActivity : BaseSwipeCommonActivity<ShopListEntity.DataBean>() {
    /**
     * Cleared by the first onResume and never set back to true.
     */
    private var isInitFirst = true
    override fun setContentView() {
        setContentView(R.layout.activity_my_favorite)
        // Assigns the inherited swipeLayout; loadData later finds this same view by id to toggle
        // its visibility.
        swipeLayout = findViewById(R.id.favorite_swipeLayoutout)
        val titleTv = findViewById<TextView>(R.id.title_tv)
        titleTv.text = "收藏"
        val tip = findViewById<TextView>(R.id.no_datas_text)
        // Html.fromHtml turns the font tag into a coloured span, so only the trailing phrase shows
        // red.
        tip.text = Html.fromHtml("暂无收藏，<font color='#FF3723'>去看看</font>")
    }

    override fun initMyViews() {
        // Rows reuse the home item layout, and convert binds one row from the base class's
        // dataLists each time it runs.
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(context, dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                val convertView = helper.convertView

                val distanceTv = convertView.findViewById<TextView>(R.id.tv_home_shop_instance)
                // INVISIBLE keeps the distance view's space in the row, and its text is still set
                // below.
                distanceTv.visibility = View.INVISIBLE
                Glide.with(context).load(item.logo).placeholder(R.mipmap.other_iocn_defaulttu)
                        .error(R.mipmap.other_iocn_defaulttu)
                        .transform(CenterCrop(context), GlideRoundTransform(context, 3))
                        .into(convertView.findViewById<ImageView>(R.id.iv_home_shop_icon))
                val nameTv = convertView.findViewById<TextView>(R.id.tv_home_shop_name)
                nameTv.text = item.name

                // Both branches set visibility explicitly because ListView recycles row views,
                // which keep the previous item's state.
                if (item.isBoutiqueEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.VISIBLE
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.GONE
                }
                if (item.isRedPacketEnabled) {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.VISIBLE
                } else {
                    convertView.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.GONE
                }
                // Open shops hide the tv_home_open label, and closed shops show it.
                if (item.isOpen) {
                    convertView.findViewById<TextView>(R.id.tv_home_open).visibility = View.INVISIBLE
                } else {
                    convertView.findViewById<TextView>(R.id.tv_home_open).visibility = View.VISIBLE
                }
                // For example, instance 350 gives "350m".
                convertView.findViewById<TextView>(R.id.tv_home_shop_instance).text = item.instance.toString() + "m"
                convertView.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address
                convertView.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro

                // The listener is set again on every bind, so a recycled row opens the shop of its
                // current item.
                convertView.setOnClickListener {
                    startActivity(Intent(context, ShopDetailActivity::class.java).putExtra("shopId", item.id))
                }
            }
        }

        val favoriteList = findViewById<ListView>(R.id.favorite_list)
        favoriteList.adapter = adapter
    }

    override fun getRefreshData() {
        // Refresh and load-more run the same request; the page fetched depends on pageNumber at
        // call time.
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Reload only when returning to the screen, not on the first resume
        if (!isInitFirst) loadData() else isInitFirst = false
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> finish()
            R.id.see_btn -> {
                // Opens MainActivity with useIntegral set to true and closes this screen.
                startActivity(Intent(context, MainActivity::class.java).putExtra("useIntegral", true))
                finish()
            }
        }
    }

    private fun loadData() {
        // The dialog is dismissed in both callbacks.
        showProgessDialog(true)
        // Requests 20 items per page.
        Api.getShopconllection(pageNumber, 20, object : Cback<ShopListEntity> {
            override fun onSuccess(data: ShopListEntity) {
                // UI changes are wrapped in runOnUiThread, so the callback need not already be on
                // the main thread.
                runOnUiThread {
                    dialogCancel()
                    // The empty state shows only when page 1 is empty; an empty later page, such
                    // as page 3, leaves the list visible.
                    if (pageNumber == 1 && data.data.isEmpty()) {
                        findViewById<LinearLayout>(R.id.no_datas_layout).visibility = View.VISIBLE
                        findViewById<SuperSwipeRefreshLayout>(R.id.favorite_swipeLayoutout).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.no_datas_layout).visibility = View.GONE
                        findViewById<SuperSwipeRefreshLayout>(R.id.favorite_swipeLayoutout).visibility = View.VISIBLE
                    }
                    updateData(data.data)
                    stopRefreshAndLoad()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    // showErrMsg receives the server's error code and description unchanged.
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
}
