/*
 * Shows an update prompt whose body is the fragment's tag rendered as HTML, with a commit button
 * that reports 1 to resp. The boolean argument "force" decides whether the dialog can be
 * cancelled: when it is true, the close icon is hidden and touches outside or cancel requests are
 * ignored. The back key is always intercepted. A first press shows a toast, and a second press
 * within 2000 ms finishes the activity and ends the process. onResume sizes the window after the
 * view is created.
 */
package com.dallator.hsuser.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dallator.hsuser.R
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.utils.DensityUtils
import com.dallator.hsuser.utils.ScreenUtils

class UpdateDialog : DialogFragment(), View.OnClickListener {

    /**
     * Read from arguments in init; when true, the dialog cannot be closed by the user.
     */
    private var force = false
    private var v: View? = null
    private var params: LinearLayout.LayoutParams? = null
    private var commitBtn: ImageView? = null
    private var contentTv: TextView? = null
    /**
     * Optional; when it is null, commit clicks do nothing.
     */
    var resp: ResponseListener<in Int>? = null
    private var toast: Toast? = null
    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always shows it.
     */
    private var exitTime: Long = 0
    private var toastView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        v = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null, false)
        init(v!!)
        // Back pressed twice within 2 seconds exits the app
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Example: a press at t and another at t + 1500 ms exits, while a second press
                    // at t + 2500 ms only shows the toast again and resets the timer.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        makeToast("再按一次退出程序")
                        exitTime = System.currentTimeMillis()
                    } else {
                        activity.finish()
                        System.exit(0)
                    }
                    // Consuming the key on each down press stops the back key from dismissing the
                    // dialog, even when it is not forced.
                    return@setOnKeyListener true
                }
            }
            // Other keys and back key-up events fall through to the default handling.
            return@setOnKeyListener false
        }
        return v
    }

    private fun makeToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        // Width is the screen width minus 50 dp, and the current height is kept.
        dialog.window!!.setLayout(ScreenUtils.getScreenWidth(activity) - DensityUtils.dp2px(activity, 50f), dialog.window!!.attributes.height)
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        super.onResume()
    }

    private fun init(v: View) {
        contentTv = v.findViewById(R.id.content_tv)
        commitBtn = v.findViewById(R.id.commit)

        // When the tag equals "", the layout's own text stays in place.
        if ("" != tag) {
            contentTv!!.text = Html.fromHtml(tag)
        }
        commitBtn!!.setOnClickListener(this)
        val closeIv = v.findViewById<ImageView>(R.id.close_iv)
        // arguments must be supplied; getBoolean returns false when the "force" key is absent.
        force = arguments.getBoolean("force")
        dialog.setCancelable(!force)
        dialog.setCanceledOnTouchOutside(!force)
        closeIv.visibility = if (force) View.GONE else View.VISIBLE
        // The close listener is attached only when the dialog is not forced, which matches the
        // icon being hidden otherwise.
        if (!force)
            closeIv.setOnClickListener {
                this.dismiss()
            }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.commit -> {
                if (resp != null) {
                    // Commit only reports 1 and does not close the dialog itself.
                    resp!!.response(1)
                }
            }
        }
    }
}
