/*
 * Runs the "mine" tab: it inflates the profile layout, stretches the title bar to sit under the
 * status bar, and routes taps on the entries to activities or a WeChat share. Each tap first
 * checks that a user is logged in. Whenever the fragment resumes, or becomes visible while
 * resumed, and a non-empty userToken header is set on OkHttpKit, it reloads the user profile from
 * the server and fills the header views. `hasInit` links the two lifecycle paths so that they do
 * not double-load: onResume sets it, and onPause clears it.
 */
package com.dallator.hsuser.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.AboutUsActivity
import com.dallator.hsuser.activity.BindingActivity
import com.dallator.hsuser.activity.IntegrationCenterActivity
import com.dallator.hsuser.activity.LoginActivity
import com.dallator.hsuser.activity.MyFavoriteActivity
import com.dallator.hsuser.activity.OrderCenterActivity
import com.dallator.hsuser.activity.PersonalDataActivity
import com.dallator.hsuser.activity.RedPacketActivity
import com.dallator.hsuser.activity.SettingActivity
import com.dallator.hsuser.activity.UserFeedbackActivity
import com.dallator.hsuser.base.BaseFragment
import com.dallator.hsuser.dialog.ShareDialog
import com.dallator.hsuser.dialog.TestingDialog
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import com.dallator.hsuser.utils.DensityUtils
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.view.GildeCircleHeadView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.fragment_mine.view.*

class MineFragment : BaseFragment(), View.OnClickListener {
    private var isVisibleUser = false

    override fun initViews() {
        v = inflater.inflate(R.layout.fragment_mine, null, false)

        v.findViewById<ImageView>(R.id.mine_left_btn).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.mine_right_btn2).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.mine_right_setting_btn).setOnClickListener(this)
        v.findViewById<RelativeLayout>(R.id.user_info_detail).setOnClickListener(this)
        v.findViewById<RelativeLayout>(R.id.entrance_integral).setOnClickListener(this)
        v.findViewById<RelativeLayout>(R.id.entrance_red_packet).setOnClickListener(this)
        v.findViewById<RelativeLayout>(R.id.entrance_collection).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.entrance_order_list).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.entrance_share_we).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.entrance_help_center).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.entrance_about_us).setOnClickListener(this)

        // The title bar grows by the status bar height and gets a top padding of that same height,
        // so its content starts below the status bar. my_top shrinks by the same amount, so the
        // total height of the header stays unchanged.
        val statusHeight = ScreenUtils.getStatusHeight(context)
        var layoutParams = v.my_title_ly.layoutParams
        layoutParams.height += statusHeight
        v.my_title_ly.layoutParams = layoutParams
        val paddingHoriz = DensityUtils.dp2px(context, 15f)
        v.my_title_ly.setPadding(paddingHoriz, statusHeight, paddingHoriz, 0)
        layoutParams = v.my_top.layoutParams
        layoutParams.height -= statusHeight
        v.my_top.layoutParams = layoutParams
    }

    // A refresh here runs only while `hasInit` is true, that is, between onResume and onPause.
    // Before the first resume, onResume does the initial load instead.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.isVisibleUser = isVisibleToUser
        if (isVisibleToUser && hasInit) {
            bindData()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    // Set true once onResume has loaded data and reset in onPause, so every resume triggers
    // exactly one bindData.
    private var hasInit = false
    private var isFirsInit = true
    override fun onResume() {
        if (!hasInit) {
            bindData()
            hasInit = true
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        hasInit = false
    }

    // A refresh needs the userToken header to be present and non-empty. Without it, nothing is
    // requested and the views keep their layout defaults.
    public fun bindData() {
        if (OkHttpKit.myHeaders.containsKey("userToken")) {
            val userToken = OkHttpKit.myHeaders.get("userToken")
            if (!userToken.isNullOrEmpty()) {
                refreshUserInfo()
            }
        }
    }

    override fun onClick(v: View?) {
        v?.let {
            // Every entry is gated on a cached profile. Without one, a confirm dialog offers a
            // LoginActivity in "psw" mode, and the return stops the tap from navigating anywhere.
            if (MyApplication.userInfo == null) {
                val testingDialog = TestingDialog()
                testingDialog.setMessage("立即登录?")
                testingDialog.setCancleButton(true)
                testingDialog.setListener(object : TestingDialog.DialogListener {
                    override fun click() {
                        startActivity(Intent(context, LoginActivity::class.java).putExtra("type", "psw"))
                    }
                })
                testingDialog.show(activity.fragmentManager, "")
                return
            }
            when (it.id) {
                R.id.mine_left_btn -> {
                    startActivity(Intent(context, BindingActivity::class.java))
                }
                R.id.mine_right_btn2 -> {
                    startActivity(Intent(context, UserFeedbackActivity::class.java))
                }
                R.id.mine_right_setting_btn -> {
                    startActivity(Intent(context, SettingActivity::class.java))
                }

                R.id.user_info_detail -> {
                    startActivity(Intent(context, PersonalDataActivity::class.java))
                }
                R.id.entrance_integral -> {
                    startActivity(Intent(context, IntegrationCenterActivity::class.java))
                }
                R.id.entrance_red_packet -> {
                    startActivity(Intent(context, RedPacketActivity::class.java))
                }
                R.id.entrance_collection -> {
                    startActivity(Intent(context, MyFavoriteActivity::class.java))
                }
                R.id.entrance_order_list -> {
                    startActivity(Intent(context, OrderCenterActivity::class.java))
                }
                R.id.entrance_share_we -> {
                    // The share is refused before the dialog opens if the start config has no
                    // download link, because share() builds its URL from that link.
                    val appDownload = MyApplication.appStartConfig?.appDownload
                    if (appDownload.isNullOrEmpty()) {
                        showMessage("没有获取到有效分享链接，请重启花生呗！")
                        return
                    }
                    val shareDialog = ShareDialog.newInstance()
                    // The dialog reports the chosen target as a string: "friend" goes to the
                    // timeline and "wechat" goes to a chat. Any other value is ignored.
                    shareDialog.resp = object : ResponseListener<String> {
                        override fun response(data: String) {
                            when (data) {
                                "friend" -> share(true)
                                "wechat" -> share(false)
                            }
                        }
                    }
                    shareDialog.show(activity.fragmentManager, "")
                }
                R.id.entrance_help_center -> {
                    Toast.makeText(context, "功能开发中，敬请关注", Toast.LENGTH_SHORT).show()
                }
                R.id.entrance_about_us -> {
                    startActivity(Intent(context, AboutUsActivity::class.java))
                }
            }
        }
    }

    /**
     * Shares the app download link to WeChat; to moments when [friendsCircle] is true, otherwise to a chat.
     */
    private fun share(friendsCircle: Boolean) {
        // Nothing is sent unless the WeChat client is installed. The user gets a message instead.
        val iwxapi = MyApplication.iwxapi
        if (!iwxapi!!.isWXAppInstalled) {
            showMessage("您还未安装微信客户端")
            return
        }
        val wXmediaMessage: WXMediaMessage?
        val appDownload = MyApplication.appStartConfig?.appDownload
        val spreadCode = MyApplication.userInfo?.spreadCode
        val appEnd: String
        // A missing spread code, or the literal text "null", adds nothing to the URL. Otherwise
        // the code is appended as a query, so a code of 123 yields the download link followed by
        // "?spreadCode=123".
        if (spreadCode.isNullOrEmpty() || spreadCode.equals("null")) {
            appEnd = ""
        } else {
            appEnd = "?spreadCode=$spreadCode"
        }
        val wxWebpageObject = WXWebpageObject().apply { webpageUrl = appDownload + appEnd }

        wXmediaMessage = WXMediaMessage(wxWebpageObject).apply {
            title = resources.getString(R.string.app_name)
            // The slogan from the start config is used as the description, with a fixed default
            // when that slogan is empty or absent.
            val shareSloganUser = MyApplication.appStartConfig?.shareSloganUser
            description =
                if (shareSloganUser.isNullOrEmpty()) "快来和我一起开启生活购物之旅吧!" else shareSloganUser
            thumbData = getThumbData()
        }

        val req = SendMessageToWX.Req().apply {
            // The current time in milliseconds serves as the transaction id that tags this
            // request.
            transaction = System.currentTimeMillis().toString()
            message = wXmediaMessage
            // WXSceneTimeline posts to moments and WXSceneSession opens a chat picker.
            scene = if (friendsCircle) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        MyApplication.iwxapi!!.sendReq(req)
    }

    private fun getThumbData(): ByteArray {
        // An inSampleSize of 2 halves the logo's width and height, which cuts the pixel count to a
        // quarter before the JPEG encoding.
        val options = BitmapFactory.Options().apply { inSampleSize = 2 }
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.logo, options)

        val outputStream = ByteArrayOutputStream()
        // This first encode at quality 100 only gives the loop a size to test before it starts
        // compressing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

        var quality: Int = 100
        // The loop re-encodes while the output exceeds 1024 bytes, at qualities 100, 90, … 20.
        // Quality is lowered after each pass and the loop stops once it reaches 10, so 20 is the
        // lowest quality tried even if the result is still larger.
        while (outputStream.toByteArray().size > 1 * 1024 && quality != 10) {
            outputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            quality -= 10
        }

        // The bitmap is recycled only after the last compress, since every pass of the loop reads
        // it.
        bitmap.recycle()
        // The bytes are copied out before close. Closing a ByteArrayOutputStream has no effect on
        // data already written.
        val bytes = outputStream.toByteArray()
        try {
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }

    /**
     * 刷新用户信息
     */
    private fun refreshUserInfo() {
        // The progress dialog opened here is dismissed by dialogCancel in both callbacks.
        showProgessDialog(true)
        Api.getUerInfo(object : Cback<LoginEntity> {
            override fun onSuccess(data: LoginEntity) {
                // The callbacks are moved onto the UI thread because they touch views and dialogs.
                activity.runOnUiThread {
                    dialogCancel()
                    data?.let {
                        // The whole cached profile is replaced by the response's data field, and
                        // every field below is read from that new value.
                        MyApplication.userInfo = it.data
                        MyApplication.userInfo?.let {
                            val mobilePhone = it.mobilePhone
                            if (!mobilePhone.isNullOrEmpty()) {
                                // The phone number is masked to its first three and last
                                // characters. For example, "13812345678" keeps "138", drops
                                // indices 3 to 6 and shows "138 **** 5678".
                                v.user_phone.text =
                                    mobilePhone!!.substring(0, 3) + " **** " + mobilePhone.substring(7, mobilePhone.length)
                            }
                            v.user_nickname.text = MyApplication.userInfo!!.nickName.toString()
                            v.integral_amount_txt.text = MyApplication.userInfo!!.jifenAmount.toString()
                            v.red_packet_amount.text = MyApplication.userInfo!!.hongbaoAmount.toString()
                            v.my_favorite_num.text = MyApplication.userInfo!!.shoucangAmount.toString()
                            // The placeholder and error image are the same default head.
                            // CenterCrop runs before GildeCircleHeadView, so the portrait is
                            // cropped square-ish before it is shaped.
                            Glide.with(context).load(MyApplication.userInfo!!.portrait).placeholder(R.mipmap.other_iocn_head)
                                .error(R.mipmap.other_iocn_head)
                                .transform(CenterCrop(context), GildeCircleHeadView(context))
                                .into(v.user_header_img)
                        }
                    }
                }
            }

            // On failure the dialog still closes and showErrMsg receives the server's code and
            // description. The cached profile and the views stay unchanged.
            override fun onErr(errCode: String, errorDesc: String) {
                activity.runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
}
