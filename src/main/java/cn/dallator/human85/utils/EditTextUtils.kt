/*
 * Attaches a text watcher to an EditText that keeps input in price form: at most two digits after
 * the decimal point, a lone "." becomes "0.", and a leading zero followed by anything other than
 * "." is cut back to "0". Each correction writes the text back with setText and puts the cursor at
 * the end, so onTextChanged runs again on the corrected text.
 */
package cn.dallator.human85.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object EditTextUtils {
    fun setPricePoint(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var charSequence = s
                if (s.toString().contains(".")) {
                    // Counts the digits after the first "."; for "12.345" that is 6 - 1 - 2 = 3,
                    // so the text is cut to index 5, giving "12.34".
                    if (charSequence.length - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().subSequence(0, charSequence.toString().indexOf(".") + 3)
                        editText.setText(charSequence)
                        editText.setSelection(charSequence.length)
                    }
                }
                // substring(0) is the whole trimmed string, so this matches only when the field
                // holds just "." with optional whitespace; the cursor then goes after "0.".
                if (charSequence.toString().trim { it <= ' ' }.substring(0) == ".") {
                    charSequence = "0$charSequence"
                    editText.setText(charSequence)
                    editText.setSelection(2)
                }

                if (charSequence.toString().startsWith("0")) {
                    if (charSequence.toString().trim { it <= ' ' }.length > 1) {
                        // "05" is reduced to "0", while "0.5" passes because its second character
                        // is ".".
                        if (charSequence.toString().substring(1, 2) != ".") {
                            editText.setText(charSequence.subSequence(0, 1))
                            editText.setSelection(1)
                            return
                        }
                    }
                }

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }
}
