/*
 * Centered, cancellable dialog that shows the rules for using points. The confirm button reports
 * true through resp and then closes. The close icon closes the dialog without any callback, so a
 * caller can tell confirmation apart from dismissal.
 */
package com.dallator.hsuser.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseDialogFragment
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.utils.ScreenUtils

/**
 * 计算使用积分的规则
 *
 */
class IntegralRuleDialog : BaseDialogFragment(
    gravity = Gravity.CENTER,
    cancel = true
), View.OnClickListener {

    companion object {
        /**
         * Stores name in the arguments bundle under the key "name".
         */
        fun newInstance(name: String): IntegralRuleDialog {
            val fragment = IntegralRuleDialog()
            val bundle = Bundle()
            bundle.putString("name", name)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Fixed 320dp height, converted to pixels.
     */
    override fun getCustomHeight() = ScreenUtils.dp2px(MyApplication.appContext, 320f)

    /**
     * Only ever called with true; a null listener makes confirm act like close.
     */
    var resp: ResponseListener<Boolean>? = null

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_integral_rule_dismiss -> {
                // 退出
                dismiss()
            }
            // The listener is notified before the dialog is dismissed.
            R.id.tv_integral_rule_confirm -> {
                // 确认
                resp?.response(true)
                dismiss()
            }
        }
    }

    /**
     * Both clickable views share this dialog as their listener, so all handling goes through
     * onClick.
     */
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_integral_rule, null)

        val iv_dismiss = v.findViewById<ImageView>(R.id.iv_integral_rule_dismiss)
        iv_dismiss.setOnClickListener(this)

        val tv_confirm = v.findViewById<TextView>(R.id.tv_integral_rule_confirm)
        tv_confirm.setOnClickListener(this)

        arguments.getString("name")
    }

}
