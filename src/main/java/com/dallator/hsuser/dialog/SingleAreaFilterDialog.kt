/*
 * Shows a full-width list of area entries just below topView, highlights the row at
 * selectedPosition, and reports the tapped row's id and name through listener before closing.
 * Callers must assign listener and data before the view is built, because initViews reads both and
 * both are lateinit. The same listener also gets "show" from show() and "dismiss" from onCancel()
 * and dismiss(), with a null second argument. A row tap therefore produces two calls: first the
 * selection, then "dismiss". onStart runs after the view exists and moves the window under
 * topView.
 */
package com.dallator.hsuser.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.Resources
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseDialogFragment2
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.interfaces.ResponseListenerStr

@SuppressLint("ValidFragment")
class SingleAreaFilterDialog(private val topView: View) : BaseDialogFragment2(), View.OnClickListener {
    /**
     * Receives both the picked area and the "show"/"dismiss" lifecycle strings, so it must be set
     * before show() is called.
     */
    lateinit var listener: ResponseListenerStr<in String>
    /**
     * Zero-based adapter index of the highlighted row; it starts at 0, so the first row is
     * highlighted until a tap changes it, and the value stays with this instance when it is shown
     * again.
     */
    var selectedPosition = 0
    /**
     * Source rows for the adapter; must be assigned before the view is built.
     */
    lateinit var data: ArrayList<AreaEntity.DataBean>
    lateinit var list: ListView

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_single_are_list, null, false)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        list = v.findViewById(R.id.list1)
        if (data != null) {
            if (activity != null) {
                if (list != null) {
                    list.adapter = object : CommonAdapter<AreaEntity.DataBean>(activity, data, R.layout.item_single_area) {
                        override fun convert(helper: ViewHolder, item: AreaEntity.DataBean) {
                            val tv = helper.getView<TextView>(R.id.txt_tv)
                            tv.text = item.name
                            val color: Int
                            // Only the row at selectedPosition gets the accent color. All other rows use
                            // the default color, so exactly one row is highlighted.
                            if (helper.position == selectedPosition) {
                                color = R.color.ff4d34
                            } else {
                                color = R.color.black25211E
                            }
                            tv.setTextColor(ContextCompat.getColor(activity, color))
                            helper.convertView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // Remember the tapped row so that the next time rows are
                                    // bound, this one gets the accent color.
                                    selectedPosition = helper.position
                                    // A row with a null or empty id reports an empty id and a
                                    // fixed label instead of the row's own name.
                                    if (item.id.isNullOrEmpty()) {
                                        listener.response("", "位置")
                                    } else {
                                        // Here id is neither null nor empty, because the check
                                        // above excludes both.
                                        listener.response(item.id!!, item.name)
                                    }
                                    // The overridden dismiss() sends "dismiss" as well, so the
                                    // listener sees the selection first and the close event
                                    // second.
                                    dismiss()
                                }
                            })
                        }
                    }
                }
            }
        }
        // Tapping the view with id useless closes the dialog through the same dismiss() path.
        v.findViewById<View>(R.id.useless).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun onClick(v: View?) {
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // Sent after super.show, so the listener learns that the dialog was opened.
        listener.response("show", null)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Covers closing by the back key or by a touch outside, which do not go through dismiss().
        listener.response("dismiss", null)
    }

    override fun dismiss() {
        super.dismiss()
        listener.response("dismiss", null)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        val attributes = window.attributes
        // Looks up the platform's status bar height dimension so the offset below can subtract it.
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        val resources = Resources.getSystem()
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)

        val location = IntArray(2)
        topView.getLocationInWindow(location)
        // getLocationOnScreen runs last, so location ends up holding topView's on-screen
        // coordinates.
        topView.getLocationOnScreen(location)

        // Place the dialog directly below topView, full width
        attributes.x = 0
        // Example: topView at screen y 300 with height 120 and a status bar of 60 gives y = 300 +
        // 120 - 60 = 360.
        attributes.y = location[1] + topView.height - statusBarHeight
        attributes.gravity = Gravity.TOP
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = attributes
    }
}
