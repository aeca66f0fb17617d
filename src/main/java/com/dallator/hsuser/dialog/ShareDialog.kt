/*
 * Centered, cancellable share chooser. Tapping one of the two targets reports its key, "friend" or
 * "wechat", through resp and then closes the dialog. The text button closes without a callback.
 * The dialog does no sharing itself; the caller acts on the returned key.
 */
package com.dallator.hsuser.dialog

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseDialogFragment
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.utils.ScreenUtils

class ShareDialog : BaseDialogFragment(
    gravity = Gravity.CENTER,
    cancel = true
), View.OnClickListener {

    companion object {
        /**
         * No arguments are needed, so a plain instance is returned.
         */
        fun newInstance(): ShareDialog {
            return ShareDialog()
        }
    }

    /**
     * Fixed 250dp height, converted to pixels.
     */
    override fun getCustomHeight() = ScreenUtils.dp2px(MyApplication.appContext, 250f)

    /**
     * Receives only "friend" or "wechat"; if it is null, a choice just closes the dialog.
     */
    var resp: ResponseListener<String>? = null

    override fun onClick(v: View?) {
        when(v?.id) {
            // 退出
            R.id.tv_dismiss -> {
                // 退出
                dismiss()
            }
            // 微信好友
            R.id.layout_friend -> {
                resp?.response("friend")
                dismiss()
            }
            // 微信朋友圈
            R.id.layout_wechat -> {
                resp?.response("wechat")
                dismiss()
            }
        }
    }

    /**
     * All three views route to onClick, which ignores any other id.
     */
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_share, null)

        val layout_friend = v.findViewById<LinearLayout>(R.id.layout_friend)
        layout_friend.setOnClickListener(this)

        val layout_wechat = v.findViewById<LinearLayout>(R.id.layout_wechat)
        layout_wechat.setOnClickListener(this)

        val tv_dismiss = v.findViewById<TextView>(R.id.tv_dismiss)
        tv_dismiss.setOnClickListener(this)
    }

}
