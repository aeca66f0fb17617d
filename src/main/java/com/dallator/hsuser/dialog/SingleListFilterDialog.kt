/*
 * Offers two checkbox filter options and keeps the codes of the checked ones in select: 1 for the
 * red packet box and 2 for the other. When the view is built, the boxes are ticked from whatever
 * select already holds, so reopening the dialog restores earlier choices. The cancel button clears
 * both the list and the boxes without closing the dialog, and confirm only closes it. The listener
 * never receives the selection; it only gets "show" or "dismiss", so the result has to be read
 * from select.
 */
package com.dallator.hsuser.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.Resources
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseDialogFragment2
import com.dallator.hsuser.interfaces.ResponseListener

@SuppressLint("ValidFragment")
class SingleListFilterDialog(private val topView: View) : BaseDialogFragment2(), View.OnClickListener {

    /**
     * Gets only lifecycle strings, never the chosen codes, and must be assigned before show().
     */
    lateinit var listener: ResponseListener<in String>
    /**
     * Holds the option codes 1 and 2 at most once each; the contains checks in onClick prevent
     * duplicates.
     */
    var select = ArrayList<Int>()
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_single_list, null, false)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        v.findViewById<CheckBox>(R.id.swb_redPacketEnabled).setOnClickListener(this)
        v.findViewById<CheckBox>(R.id.swb_outiqueEnabled).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tv_single_comfirm).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tv_single_cancel).setOnClickListener(this)
        // Restores the boxes from select; values other than 1 or 2 are ignored by the when.
        if (select.size > 0) {
            for (i in select) {
                when (i) {
                    1 -> v.findViewById<CheckBox>(R.id.swb_redPacketEnabled).isChecked = true
                    2 -> v.findViewById<CheckBox>(R.id.swb_outiqueEnabled).isChecked = true
                }
            }
        }
        // Tapping the view with id useless closes the dialog.
        v.findViewById<View>(R.id.useless).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_single_cancel -> {
                // Clears the selection and unticks both boxes; the dialog stays open.
                select.clear()
                v.findViewById<CheckBox>(R.id.swb_redPacketEnabled).isChecked = false
                v.findViewById<CheckBox>(R.id.swb_outiqueEnabled).isChecked = false
            }
            R.id.swb_redPacketEnabled -> {
                // The box has already toggled when the click arrives, so isChecked is the new
                // state.
                if (v.findViewById<CheckBox>(R.id.swb_redPacketEnabled).isChecked) {
                    if (!select.contains(1)) select.add(1)
                } else {
                    // With a Kotlin Int list, remove(1) removes the value 1, not the element at
                    // index 1.
                    if (select.contains(1)) select.remove(1)
                }
            }
            R.id.swb_outiqueEnabled -> {
                if (v.findViewById<CheckBox>(R.id.swb_outiqueEnabled).isChecked) {
                    if (!select.contains(2)) select.add(2)
                } else {
                    if (select.contains(2)) select.remove(2)
                }
            }
            R.id.tv_single_comfirm -> {
                // Nothing else to save here, because select is updated on every box click.
                dismiss()
            }
        }

    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // The single-argument listener receives "show" after the dialog is shown.
        listener.response("show")
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Reports closes by the back key or by an outside touch.
        listener.response("dismiss")
    }

    override fun dismiss() {
        super.dismiss()
        listener.response("dismiss")
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        val attributes = window.attributes
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        val resources = Resources.getSystem()
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)

        val location = IntArray(2)
        topView.getLocationInWindow(location)
        // getLocationOnScreen overwrites location, so the screen coordinates are used below.
        topView.getLocationOnScreen(location)

        // Place the dialog directly below topView, full width
        attributes.x = 0
        // Example: topView at screen y 200 with height 100 and a status bar of 50 places the
        // dialog at y = 250.
        attributes.y = location[1] + topView.height - statusBarHeight
        attributes.gravity = Gravity.TOP
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = attributes

    }

}
