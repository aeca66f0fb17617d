/*
 * Shows a bottom dialog with a title and one text field, returning the entered text to a
 * ResponseListener. Callers configure it through the setters before it builds its views, because
 * initViews reads title, content, input-type flags, emoji blocking and length limit only once. On
 * confirm, an empty input is rejected with a toast when an error message is set; otherwise the
 * text goes to the listener and the dialog closes.
 */
package com.dallator.hsuser.dialog

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.dallator.human85.utils.EditTextUtils
import cn.dallator.human85.utils.ProhibitEmojiUtil

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseDialogFragment
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.utils.ScreenUtils
import com.dallator.hsuser.utils.T

/**
 * 简单的弹出框
 */

class CommonSimpleDialog : BaseDialogFragment(Gravity.BOTTOM, false), View.OnClickListener {
    /**
     * Declared with in-variance, so a listener typed for any supertype of String is accepted.
     */
    private var mOnSuccessListener: ResponseListener<in String>? = null
    private var contentEt: EditText? = null
    private var titleTv: TextView? = null
    private var contentTXT = ""
    private var title = ""
    /**
     * Null lets empty input through; when set, this message is toasted and the dialog stays open.
     */
    private var error: String? = null


    override//弹窗定高
    /**
     * Fixed height of 295dp, converted to pixels.
     */
    fun getCustomHeight(): Int =
        ScreenUtils.dp2px(MyApplication.appContext, 295f)
    /**
     * -1 means no length limit is installed.
     */
    private var maxLength = -1

    /**
     * 设置输入框的最大长度
     */
    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
    }

    override fun initViews() {
        // Each configuration field is applied here once, so setter calls made after the views
        // exist do not update the widgets.
        v = inflater.inflate(R.layout.dialog_common_simple, null)

        val cancelView = v.findViewById<View>(R.id.cancel_btn)
        cancelView.setOnClickListener(this)
        val confirmView = v.findViewById<View>(R.id.confirm_btn)
        confirmView.setOnClickListener(this)

        titleTv = v.findViewById(R.id.dialog_title)
        titleTv!!.text = title
        contentEt = v.findViewById(R.id.dialog_content)
        contentEt!!.setText(contentTXT)

        if (inputInteger) {
            contentEt!!.inputType = InputType.TYPE_CLASS_NUMBER
        }
        // Checked after inputInteger, so if both flags are set, the decimal keyboard type
        // overwrites the integer one.
        if (inputFloat) {
            EditTextUtils.setPricePoint(contentEt!!)
            contentEt!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL//设置键盘类型
        }
        if (prohibitEmoji) {
            ProhibitEmojiUtil.instance.setProhibitEmoji(contentEt)
        }
        if (maxLength != -1) {
            // setFilters replaces the field's whole filter array with this single length filter.
            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            contentEt!!.setFilters(filters)
        }
    }

    /**
     * 输入框类型是整数
     */
    private var inputInteger = false

    fun setInputInteger(inputInteger: Boolean) {
        this.inputInteger = inputInteger
    }

    /**
     * 输入框类型是小数
     */
    private var inputFloat = false

    fun setInputFloat(inputFloat: Boolean) {
        this.inputFloat = inputFloat
    }

    /**
     * 是否禁止输入表情
     */
    private var prohibitEmoji = false

    fun setProhibitEmoji(prohibitEmoji: Boolean) {
        this.prohibitEmoji = prohibitEmoji
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancel_btn -> dismiss()
            R.id.confirm_btn -> {
                val text = contentEt!!.text.toString()
                if (error != null) {
                    if (text.isEmpty()) {
                        T.showShort(activity, error!!)
                        return
                    }
                }
                // Without a listener, confirm does nothing and the dialog stays open.
                if (mOnSuccessListener != null) {
                    mOnSuccessListener!!.response(text)
                    dialog.dismiss()
                }
            }
        }
    }

    fun setOnSuccessListener(mOnSuccessListener: ResponseListener<in String>) {
        this.mOnSuccessListener = mOnSuccessListener
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setError(error: String) {
        this.error = error
    }

    fun setContentTXT(contentTXT: String) {
        this.contentTXT = contentTXT
    }
}
