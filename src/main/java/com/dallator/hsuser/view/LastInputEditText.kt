/*
 * Sends every cursor move or selection back to the end of the text.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * EditText whose cursor always stays after the last character.
 */
class LastInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val end = text?.length ?: 0
        // setSelection calls onSelectionChanged again, but then both ends equal end, which stops
        // the recursion.
        if (selStart != end || selEnd != end) setSelection(end)
    }
}
