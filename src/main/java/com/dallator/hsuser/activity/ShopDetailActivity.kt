/*
 * Shows one shop's detail page and a list of other nearby shops beneath a header view.
 * setContentView reads shopId from the launching intent, attaches the header to the list and
 * starts two independent requests: the shop detail and its red-packet campaign. initMyViews binds
 * the adapter to dataLists, which loadDataTask fills on refresh. Every network callback switches
 * to runOnUiThread before touching views. The favorite state is held only in the label text of
 * tv_shop_sc: getDetail, collection and shopCancel write it, and clickButton reads it to choose
 * between adding and removing the favorite.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.dialog.ShareDialog
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.ShopDetailEntity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.entity.ShopRedDetailEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.GlideImageLoader
import com.dallator.hsuser.utils.Utils
import com.dallator.hsuser.view.CircleBarView
import com.dallator.hsuser.view.GlideRoundTransform
import com.dallator.hsuser.view.SuperSwipeRefreshLayout
import com.st.milaysport.utils.SPUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.youth.banner.Banner
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat

/**
 * 店铺详情
 */

class ShopDetailActivity : BaseSwipeCommonActivity<ShopListEntity.DataBean>() {

    /**
     * Read from the "shopId" intent extra and passed unchanged to every Api call; it also filters
     * the current shop out of the nearby list, and is null when the extra is absent.
     */
    var shopId: String? = null
    /**
     * Formats opening hours only; getRedDetail declares its own local date formatter that shadows
     * this one.
     */
    val sf = SimpleDateFormat("HH:mm")
    /**
     * Banner image URLs, appended from the detail response before initHeader hands the list to the
     * banner.
     */
    val images = ArrayList<String>()
    /**
     * Kept so the red-packet and payment clicks can pass the shop id and name; until getDetail
     * succeeds it is null, so those extras are null too.
     */
    var shopDetail: ShopDetailEntity.DataBean? = null
    /**
     * Assigned in setContentView; onStart, onStop and getRedDetail reach the banner and red-packet
     * views through it, so it must be inflated before any of them run.
     */
    lateinit var headerView: View;
    override fun setContentView() {
        setContentView(R.layout.activity_shop_detail)
        // Must be read before the two requests below, which send it to the server.
        shopId = intent.getStringExtra("shopId")

        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.shop_detail_swipelayout)

        headerView = View.inflate(getContext(), R.layout.shop_detail_header, null)
        val lv = findViewById<ListView>(R.id.shop_detail_listview)
        // The header scrolls with the list and holds the banner and red-packet views that
        // initHeader and getRedDetail fill.
        lv.addHeaderView(headerView)
        // Both requests run in parallel and update separate views, so neither waits for the other.
        getDetail()
        getRedDetail()

    }

    override fun initMyViews() {
        // Each row shows one nearby shop; a tap opens another instance of this same activity for
        // that shop, so detail screens can stack.
        adapter = object : CommonAdapter<ShopListEntity.DataBean>(getContext(), dataLists, R.layout.item_home) {
            override fun convert(helper: ViewHolder, item: ShopListEntity.DataBean) {
                val view = helper.convertView

                // CenterCrop runs before the rounding transform, so the corners are cut on the
                // cropped bounds; the same placeholder also covers a failed load.
                Glide.with(getContext()).load(item.logo).placeholder(R.mipmap.other_iocn_defaulttu)
                        .error(R.mipmap.other_iocn_defaulttu).transform(CenterCrop(getContext()), GlideRoundTransform(getContext(), 3))
                        .into(view.findViewById<ImageView>(R.id.iv_home_shop_icon))
                view.findViewById<TextView>(R.id.tv_home_shop_name).text = item.name
                view.findViewById<ImageView>(R.id.tv_home_shop_boutiqueEnabled).visibility = if (item.isBoutiqueEnabled) View.VISIBLE else View.GONE
                view.findViewById<ImageView>(R.id.tv_home_shop_yh).visibility = if (item.isRedPacketEnabled) View.VISIBLE else View.GONE
                // The closed label appears only when the shop is not open; INVISIBLE rather than
                // GONE keeps row heights equal.
                view.findViewById<TextView>(R.id.tv_home_open).visibility = if (item.isOpen) View.INVISIBLE else View.VISIBLE
                view.findViewById<TextView>(R.id.tv_shop_perCapita).text = "人均：￥${item.perCapita}/人"
                view.findViewById<TextView>(R.id.tv_home_shop_instance).text = Utils.decimalDistance(item.instance)
                view.findViewById<TextView>(R.id.tv_home_shop_address).text = item.address
                view.findViewById<TextView>(R.id.tv_home_shop_intro).text = item.intro

                view.setOnClickListener {
                    startActivity(Intent(getContext(), ShopDetailActivity::class.java).putExtra("shopId", item.id))
                }
            }
        }


        val lv = findViewById<ListView>(R.id.shop_detail_listview)
        lv.adapter = adapter
    }

    fun initHeader() {
        // Called once the detail response has filled images; start() begins playback with whatever
        // the list holds, possibly nothing.
        headerView.findViewById<Banner>(R.id.shop_detail_banner).setImages(images)
        headerView.findViewById<Banner>(R.id.shop_detail_banner).setIndicatorGravity(7)
        headerView.findViewById<Banner>(R.id.shop_detail_banner).setBannerStyle(2)
        headerView.findViewById<Banner>(R.id.shop_detail_banner).setImageLoader(GlideImageLoader())
        // Five seconds between slides.
        headerView.findViewById<Banner>(R.id.shop_detail_banner).setDelayTime(5000)
        headerView.findViewById<Banner>(R.id.shop_detail_banner).start()
    }

    /**
     * 刷新
     */
    override fun getRefreshData() {
        // A pull to refresh reloads the nearby-shop list.
        loadDataTask()
    }

    /**
     * 加载更多
     */
    override fun getLoadMoreData() {
        // No paging exists, so load-more just ends the spinner.
        stopRefreshAndLoad()
    }

    /**
     * 获取详情
     */
    private fun getDetail() {
        // Dismissed in the success callback whether or not the response carries data.
        showProgessDialog(true)
        Api.getDetail(shopId, MyApplication.lat.toString(), MyApplication.lnt.toString(), object : Cback<ShopDetailEntity> {
            override fun onSuccess(data: ShopDetailEntity) {
                runOnUiThread {
                    dialogCancel()
                    // The swipe layout is made visible only here, so an empty response leaves it
                    // in the visibility the layout file gives it.
                    if (data.data != null) {
                        findViewById<SuperSwipeRefreshLayout>(R.id.shop_detail_swipelayout).visibility = View.VISIBLE
                        shopDetail = data.data
                        // A null image list is skipped, leaving the banner with no images.
                        data.data.shopImgs?.forEach {
                            images.add(it)
                        }
                        initHeader()
                        findViewById<TextView>(R.id.tv_shop_name).text = data.data.name
                        findViewById<TextView>(R.id.tv_shop_detail_name).text = data.data.name
                        if (data.data.isBoutiqueEnabled) {
                            findViewById<TextView>(R.id.tv_shop_detail_jp).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.tv_shop_detail_jp).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.tv_shop_detail_perCapita).text = "人均" + data.data.perCapita + "/人"
                        findViewById<TextView>(R.id.tv_shop_detail_intro).text = "${data.data.intro}"

                        // For an open shop with hours 09:00 to 21:30 the final text reads "营业中  |
                        // " + day text + "  09:00 - 21:30"; a missing time leaves its side empty.
                        var openState = "休息中  |  "
                        if (data.data.isOpen) {
                            openState = "营业中  |  "
                        }
                        val begin =
                                if (data.data.openTimeStart == null) {
                                    ""
                                } else {
                                    sf.format(data.data.openTimeStart)
                                }
                        val end =
                                if (data.data.openTimeEnd == null) {
                                    ""
                                } else {
                                    sf.format(data.data.openTimeEnd)
                                }

                        findViewById<TextView>(R.id.tv_shop_detail_openTime).text = openState + Utils.decimalDay(data.data.openDay) + "  " + begin + " - " + end
                        // The listener is always attached, but a null or empty phone makes the tap
                        // do nothing; otherwise the call starts only after the confirm button in
                        // the dialog.
                        findViewById<ImageView>(R.id.tv_shop_detail_phone).setOnClickListener {
                            if (!data.data.phone.isNullOrEmpty()) {
                                val phoneDialog = TestingDialog()
                                phoneDialog.setMessage("拨打电话: " + data.data.phone + " ?")
                                phoneDialog.setButtonText("取消", "确定")
                                phoneDialog.setCancleButton(true)
                                phoneDialog.setListener(object : TestingDialog.DialogListener {
                                    override fun click() {
                                        Utils.callPhone(data.data.phone, getContext())
                                    }
                                })
                                phoneDialog.show(fragmentManager, "")
                            }
                        }
                        findViewById<TextView>(R.id.tv_shop_detail_address).text = data.data.address
                        findViewById<TextView>(R.id.tv_shop_detail_instance).text = "距你" + Utils.decimalDistance(data.data.instance)
                        // This exact label text is what clickButton compares to decide between
                        // collection and shopCancel.
                        if (data.data.isCollection) {
                            findViewById<TextView>(R.id.tv_shop_sc).text = "已收藏"
                            findViewById<ImageView>(R.id.iv_shop_sc).setImageResource(R.mipmap.currency_collection)
                        } else {
                            findViewById<ImageView>(R.id.iv_shop_sc).setImageResource(R.mipmap.soucang)
                            findViewById<TextView>(R.id.tv_shop_sc).text = "收藏"
                        }
                        // The red-packet block is shown only for shops with red packets enabled,
                        // matching the list rows.
                        if (data.data.isRedPacketEnabled) {
                            findViewById<RelativeLayout>(R.id.layout_detail_packet).visibility = View.VISIBLE
                        } else {
                            findViewById<RelativeLayout>(R.id.layout_detail_packet).visibility = View.GONE
                        }

                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    private fun getRedDetail() {
        Api.getRedDetail(shopId, object : Cback<ShopRedDetailEntity> {
            override fun onSuccess(data: ShopRedDetailEntity) {
                runOnUiThread {
                    if (data.data != null) {
                        // Date-only format for the claim period, separate from the hours format in
                        // the field.
                        val sf = SimpleDateFormat("yyyy-MM-dd")
                        val begin =
                                if (data.data.getDateStart == null) {
                                    ""
                                } else {
                                    sf.format(data.data.getDateStart)
                                }
                        val end =
                                if (data.data.getDateEnd == null) {
                                    ""
                                } else {
                                    sf.format(data.data.getDateEnd)
                                }
                        // With both dates missing the label reads "领取时间：至".
                        headerView.findViewById<TextView>(R.id.tv_detail_yxq).text ="领取时间：" + begin + '至' + end
                        headerView.findViewById<TextView>(R.id.tv_red_name).text = data.data.name
                      
                        // usagePercent is a fraction: 0.375 becomes 37.5, truncated to 37, shown
                        // as "37%".
                        findViewById<TextView>(R.id.tv_progress).text = (data.data.usagePercent.toDouble() * 100).toInt().toString() + "%"
                        // The max is set before the progress, so the untruncated 37.5 from the
                        // same example is measured against 100.
                        findViewById<CircleBarView>(R.id.pb_shop_detail).setMaxNum(100f)
                        findViewById<CircleBarView>(R.id.pb_shop_detail).setProgressNum(data.data.usagePercent.toFloat() * 100, 300)
                    }
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * 获取店铺列表
     */
    private fun loadDataTask() {
        Api.getShopList(MyApplication.lat.toString(), MyApplication.lnt.toString(), true, object : Cback<ShopListEntity> {
            override fun onSuccess(data: ShopListEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    // New shops are appended to the existing list, then the current shop is
                    // removed by id: ids a, b, c with shopId b leave a and c.
                    if (data.data != null && data.data.size > 0) {
                        dataLists.addAll(data.data)
                        val iterator = dataLists.iterator()
                        while (iterator.hasNext()) {
                            val next = iterator.next()
                            if (next.id == shopId) {
                                iterator.remove()
                            }
                        }
                    }

                    // Runs even for an empty or null response, so the list redraws after every
                    // successful refresh.
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * 收藏
     */
    private fun collection() {
        // On success the label switches to "已收藏", so the next tap on the favorite layout calls
        // shopCancel.
        Api.conllection(shopId, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_shop_sc).text = "已收藏"
                    showMessage("已收藏")
                    findViewById<ImageView>(R.id.iv_shop_sc).setImageResource(R.mipmap.currency_collection)
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * 取消收藏
     */
    private fun shopCancel() {
        // Resets the label to "收藏", so the next tap calls collection again.
        Api.shopCancel(shopId, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    showMessage("已取消收藏")
                    findViewById<TextView>(R.id.tv_shop_sc).text = "收藏"
                    findViewById<ImageView>(R.id.iv_shop_sc).setImageResource(R.mipmap.soucang)
                }
            }

            override fun onErr(errCode: String, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * Dispatches taps by view id; favorite, red packet and payment each send a logged-out user to
     * LoginActivity first.
     */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.iv_shop_back -> {
                finish()
            }
            R.id.iv_shop_share -> {
                // The share dialog opens only when a download link is configured, since share uses
                // it as the shared URL.
                if (MyApplication.appStartConfig != null) {
                    if (!MyApplication.appStartConfig?.appDownload.isNullOrEmpty()) {
                        val shareDialog = ShareDialog.newInstance()
                        shareDialog.resp = object : ResponseListener<String> {
                            override fun response(data: String) {
                                // "wechat" shares to a chat session and "friend" to the timeline;
                                // any other value is ignored.
                                when (data) {
                                    "wechat" -> share(false)
                                    "friend" -> share(true)
                                }
                            }
                        }
                        shareDialog.show(fragmentManager, "")
                    }
                }
            }
            R.id.layout_sc -> {
                if (MyApplication.userInfo == null) {
                    startActivity(Intent(getContext(), LoginActivity::class.java))
                    return
                }
                // The state comes from the label text, not from a field, so it stays correct after
                // collection or shopCancel update the label.
                if (findViewById<TextView>(R.id.tv_shop_sc).text == "收藏") {
                    collection()
                } else {
                    shopCancel()
                }
            }
            R.id.layout_to_redpacket -> {
                if (MyApplication.userInfo == null) {
                    startActivity(Intent(getContext(), LoginActivity::class.java))
                    return
                }
                // The page gets the shop id, the token stored under "userToken" (empty when none
                // is saved) and a platform marker as query parameters.
                val url = "https://wx.shop-host.example/main/getpacket/index.html?shopId=" + shopId + "&token=" + SPUtils.get(MyApplication.appContext, "userToken", "") + "&types=android"
                Log.v("++++++url", "shopId=" + shopId)
                // The title is null if the detail request has not yet succeeded.
                startActivity(Intent(getContext(), PublicH5Activity::class.java).putExtra("url", url).putExtra("shopId", shopId)
                        .putExtra("title", shopDetail?.name))
            }
            R.id.tv_confirm_pay -> {
                if (MyApplication.userInfo == null) {
                    startActivity(Intent(getContext(), LoginActivity::class.java))
                    return
                }
                // Uses the id from the detail response rather than shopId, so both extras are null
                // before getDetail succeeds.
                startActivity(Intent(getContext(), ConfirmPaymentActivity::class.java)
                        .putExtra("shopId", shopDetail?.id)
                        .putExtra("name", shopDetail?.name))
            }
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Autoplay resumes whenever the activity becomes visible and pauses in onStop, so the
        // banner does not keep cycling while hidden.
        headerView.findViewById<Banner>(R.id.shop_detail_banner).isAutoPlay(true)
    }

    override fun onStop() {
        super.onStop()
        headerView.findViewById<Banner>(R.id.shop_detail_banner).isAutoPlay(false)
    }

    /**
     * 分享
     */
    private fun share(friendsCircle: Boolean) {
        // iwxapi must already be set on MyApplication; the !! throws otherwise.
        if (!MyApplication.iwxapi!!.isWXAppInstalled) {
            showMessage("您还未安装微信客户端")
            return
        }
        val webpage = WXWebpageObject()

        val url = MyApplication.appStartConfig?.appDownload

        // A spreadCode of "AB12" appends "?spreadCode=AB12"; a null, empty or literal "null" code
        // appends nothing.
        val spreadCode = if (MyApplication.userInfo?.spreadCode.isNullOrEmpty()) "" else if (MyApplication.userInfo?.spreadCode.equals("null")) "" else "?spreadCode=${MyApplication.userInfo?.spreadCode}"

        webpage.webpageUrl = url + spreadCode
        val msg = WXMediaMessage(webpage)
        msg.title = resources.getString(R.string.app_name)

        // Falls back to a fixed slogan when the config has none.
        msg.description = if (MyApplication.appStartConfig?.shareSloganUser.isNullOrEmpty()) "快来和我一起开启生活购物之旅吧!" else MyApplication.appStartConfig?.shareSloganUser

        msg.thumbData = getThumbData()
        val req = SendMessageToWX.Req()
        // The current time in milliseconds gives each request its own transaction string.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        // true selects the timeline scene, false a single chat session.
        req.scene = if (friendsCircle) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        MyApplication.iwxapi!!.sendReq(req)
    }

    private fun getThumbData(): ByteArray {

        val options = BitmapFactory.Options()
        options.inSampleSize = 2    // width，hight设为原来的二分一
        // Decodes the app logo at the reduced size set by the options above.
        val bmp = BitmapFactory.decodeResource(resources, R.mipmap.logo, options)
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var quality = 100
        // The first pass writes quality 100 again, then each pass lowers it by 10; the loop stops
        // once the output is 1024 bytes or less, or after the pass at quality 20 sets quality to
        // 10, so 20 is the lowest quality tried and the result can still exceed 1024 bytes.
        while (baos.toByteArray().size > 1024 && quality != 10) {
            //循环判断压缩后图片是否超过限制大小
            baos.reset()//重置baos即让下一次的写入覆盖之前的内容
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            quality -= 10
        }
        // The bitmap is recycled only after the last compress, since it cannot be drawn or
        // compressed afterwards.
        bmp.recycle()
        val bytes = baos.toByteArray()
        try {
            // The bytes are already copied out above, and closing a ByteArrayOutputStream has no
            // effect on them.
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bytes
    }


}
