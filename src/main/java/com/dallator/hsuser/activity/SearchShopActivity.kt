/*
 * Shows the shop search results for a keyword passed in the launching intent, and falls back to
 * recommended shops when the search returns nothing or fails. setContentView reads the keyword and
 * puts it in the search field. initMyViews binds a CommonAdapter over the inherited dataLists to
 * the list view. getRefreshData runs loadDataTask, which queries using the stored coordinates and
 * the keyword. Every network callback moves to the UI thread before it touches dataLists, the
 * adapter or the empty-result layout.
 */
package com.dallator.hsuser.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

/**
 *  搜索店铺列表
 */
@SuppressLint("Registered")
class SearchShopActivity : BaseSwipeCommonActivity<ShopListEntity.DataBean>() {

    /**
     * Search keyword from the intent extra "key". It is sent as the name filter and handed back to
     * the caller when rLeft_pic is clicked.
     */
    private var key: String? = null

    override fun setContentView() {
        setContentView(R.layout.activity_search_shop)
        // swipeLayout can only be looked up after the layout above has been inflated, since
        // findViewById searches the current content view.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.person_swipelayout)
        key = intent.getStringExtra("key")
        // A missing or empty keyword leaves the search field at its layout default, and the later
        // request still sends that null or empty name.
        if (TextUtils.isEmpty(key)) return
        val et_search_shop = findViewById<TextView>(R.id.et_search_shop)
        et_search_shop.text = key

    }

    override fun initMyViews() {
        // Each branch below sets a visibility explicitly in both cases, so a reused row view
        // cannot keep the badges of the item it showed before.
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(context, dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                val view = helper.convertView

                val home_shop_icon = view.findViewById<ImageView>(R.id.iv_home_shop_icon)//商户图片
                // The logo is center-cropped first and then rounded, so the radius of 3 applies to
                // the corners of the cropped image.
                Glide.with(context)
                    .load(item.logo)
                    .transform(CenterCrop(context), GlideRoundTransform(context, 3))
                    .into(home_shop_icon)

                val home_shop_name = view.findViewById<TextView>(R.id.tv_home_shop_name)//商户名称
                home_shop_name.text = item.name
                //精品专区
                if (item.isBoutiqueEnabled) {
                    view.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = View.GONE
                }
                //优惠
                if (item.isRedPacketEnabled) {
                    view.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = View.GONE
                }
                //是否停业
                if (item.isOpen) {
                    // INVISIBLE keeps the closed label's space in the row, while the badges above
                    // use GONE and collapse.
                    view.findViewById<TextView>(R.id.tv_home_open).visibility = View.INVISIBLE
                } else {
                    view.findViewById<TextView>(R.id.tv_home_open).visibility = View.VISIBLE
                }
                //人均价格
                val tv_shop_perCapita = view.findViewById<TextView>(R.id.tv_shop_perCapita)
                // For example, industryName "Cafe" and perCapita 30 give "Cafe   |  人均：￥30/人".
                tv_shop_perCapita.text = item.industryName + "   |  人均：￥" + item.perCapita + "/人"
                //距离
                val home_shop_instance = view.findViewById<TextView>(R.id.tv_home_shop_instance)
                home_shop_instance.text = Utils.decimalDistance(item.instance)
                //地址
                val home_shop_address = view.findViewById<TextView>(R.id.tv_home_shop_address)
                home_shop_address.text = item.address
                //简介
                val home_shop_intro = view.findViewById<TextView>(R.id.tv_home_shop_intro)
                home_shop_intro.text = item.intro
                // A row click opens ShopDetailActivity with this item's id under "shopId".
                view.setOnClickListener {
                    startActivity(Intent(context, ShopDetailActivity::class.java)
                        .putExtra("shopId", item.id))

                }
            }
        }
        val person_detail = findViewById<ListView>(R.id.person_detail)
        person_detail.adapter = adapter

    }

    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        // Results arrive as one page, so load-more only stops the indicators.
        stopRefreshAndLoad()
    }

    /**
     * 获取数据
     */
    private fun loadDataTask() {
        // The coordinates are sent as strings taken from MyApplication's current values.
        Api.getSearchShopList(lat = MyApplication.lat.toString(),
            lon = MyApplication.lnt.toString(),
            name = key,
            cback = object : Cback<ShopListEntity> {
                override fun onSuccess(data: ShopListEntity) {
                    runOnUiThread {
                        stopRefreshAndLoad()
                        // Results are appended to the shared dataLists, and the adapter is then
                        // told to redraw.
                        if (data.data != null && data.data.size > 0) {
                            dataLists.addAll(data.data)
                            adapter?.notifyDataSetChanged()
                            findViewById<LinearLayout>(R.id.layout_search_null).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.layout_search_null).visibility = View.VISIBLE
                            // Empty results show the no-result layout and then fill the list with
                            // recommended shops.
                            getHotShopList()
                        }

                    }
                }

                override fun onErr(errCode: String, errorDesc: String) {
                    runOnUiThread {
                        // A failed search takes the same fallback as an empty one, without showing
                        // the error.
                        getHotShopList()
                        findViewById<LinearLayout>(R.id.layout_search_null).visibility = View.VISIBLE
                        stopRefreshAndLoad()
                    }
                }
            }
        )
    }

    /**
     * 没有该店铺时查找推荐店铺
     */
    fun getHotShopList() {
        // The results are appended to the same dataLists, so the recommendations show under the
        // no-result layout. The adapter is notified even when data is null.
        Api.getShopList(MyApplication.lat.toString(),
            MyApplication.lnt.toString(),true,
            object : Cback<ShopListEntity>{
                override fun onSuccess(data: ShopListEntity) {
                    runOnUiThread {
                        if (data.data != null) {
                            dataLists.addAll(data.data)
                        }
                        adapter?.notifyDataSetChanged()

                    }
                }

                override fun onErr(errCode: String, errorDesc: String) {
                    runOnUiThread {
                        // Only this fallback request reports its error to the user.
                        showErrMsg(errCode, errorDesc)
                    }
                }
            }
        )
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.btn_finish_activity, R.id.head_img_sousuo, R.id.rLeft -> finish()
            R.id.rLeft_pic -> {
                val intent = Intent()
                intent.putExtra("text", key)
                // Result code 1001 returns the keyword under "text". The other buttons finish
                // without setting a result.
                setResult(1001, intent)
                finish()
            }
        }

    }

}
