/*
 * Regroups the digits after each edit by removing all spaces and putting one back before the
 * fourth and the eighth digit.
 */
package com.dallator.hsuser.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Shows a phone number as it is typed in groups of 3, 4 and 4 digits ("138 1234 5678").
 */
open class PhoneTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        val digits = s.toString().replace(" ", "")
        val formatted = StringBuilder()
        for (i in digits.indices) {
            // For example, "13812345678" becomes "138 1234 5678". Digits past the eleventh run on
            // after the last space.
            if (i == 3 || i == 7) formatted.append(' ')
            formatted.append(digits[i])
        }
        if (formatted.toString() != s.toString()) {
            // The watcher is detached during the replace so that the rewrite does not re-enter it.
            editText.removeTextChangedListener(this)
            s.replace(0, s.length, formatted)
            editText.addTextChangedListener(this)
        }
    }
}
