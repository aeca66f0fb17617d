/*
 * Shows a four-digit code in separate boxes, while one transparent, cursorless EditText stretched
 * over them takes the typing. Its watcher copies each character into its box after every change,
 * then tells the listener. The listener gets onSucess with the code once all four digits are in.
 * Otherwise it gets onInput, including after clearCodes empties the field.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Four boxes for an SMS code over one hidden input; onSucess fires when all four are filled,
 * onInput on every other change.
 */
class PhoneCode @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private val boxes = ArrayList<TextView>()
    private val input = EditText(context)
    private var listener: OnInputListener? = null

    val phoneCode: String
        get() = input.text.toString()

    init {
        val row = LinearLayout(context)
        // The box side is 48 dp in pixels, with a quarter of that as margin on each side. At
        // density 3 this gives 144 px boxes with 36 px on either side.
        val size = (resources.displayMetrics.density * 48).toInt()
        for (i in 0 until LENGTH) {
            val box = TextView(context)
            box.gravity = Gravity.CENTER
            box.textSize = 22f
            box.setTextColor(Color.parseColor("#2C3036"))
            box.setBackgroundColor(Color.parseColor("#F0F0F0"))
            val lp = LinearLayout.LayoutParams(size, size)
            lp.setMargins(size / 4, 0, size / 4, 0)
            row.addView(box, lp)
            boxes.add(box)
        }
        // The row is centred. The input is added after it, so it lies on top and receives the
        // touches.
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { addRule(CENTER_IN_PARENT) })
        input.inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter stops the code at four characters, matching the number of boxes.
        input.filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        input.setBackgroundColor(Color.TRANSPARENT)
        input.setTextColor(Color.TRANSPARENT)
        input.isCursorVisible = false
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val code = s.toString()
                // For example, "27" fills the first two boxes and blanks the other two.
                for (i in boxes.indices) boxes[i].text = if (i < code.length) code[i].toString() else ""
                if (code.length == LENGTH) listener?.onSucess(code) else listener?.onInput()
            }
        })
    }

    fun setOnInputListener(listener: OnInputListener) {
        this.listener = listener
    }

    fun clearCodes() {
        input.setText("")
    }

    interface OnInputListener {
        fun onSucess(code: String?)
        fun onInput()
    }

    companion object {
        private const val LENGTH = 4
    }
}
