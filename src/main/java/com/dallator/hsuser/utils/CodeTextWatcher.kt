/*
 * Strips every non-digit from the watched field after each edit, so pasting "12a3" leaves "123".
 */
package com.dallator.hsuser.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps only the digits of an SMS code as it is typed.
 */
open class CodeTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        val digits = s.toString().filter { it.isDigit() }
        if (digits != s.toString()) {
            // Detaching the watcher stops the replace from calling it again. It is reattached
            // straight after.
            editText.removeTextChangedListener(this)
            s.replace(0, s.length, digits)
            editText.addTextChangedListener(this)
        }
    }
}
