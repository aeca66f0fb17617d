/*
 * Puts an InputFilter on an EditText that removes every character outside the ranges accepted by
 * getIsEmoji and shows a toast for each one removed. A second overload also adds a length limit.
 * Callers reach the single lazily created instance through the companion.
 */
package cn.dallator.human85.utils

import android.content.Context
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.EditText
import android.widget.Toast

class ProhibitEmojiUtil private constructor() {
    companion object {
        val instance by lazy {
            ProhibitEmojiUtil()
        }
    }
    fun setProhibitEmoji(et: EditText?){
        if (et!=null) {
            // Assigning filters replaces the whole array, so any filters already on the field,
            // such as a length limit, are dropped.
            et.filters =  arrayOf(getInputFilterProhibitEmoji(et.context))
        }
    }
    fun setProhibitEmoji(et: EditText?, maxlength: Int){
        if (et!=null) {
            et.filters =  arrayOf(getInputFilterProhibitEmoji(et.context),InputFilter.LengthFilter(maxlength))
        }
    }

    private fun getInputFilterProhibitEmoji(context: Context?): InputFilter {

        return object: InputFilter {
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
                val buffer=StringBuffer();
                var i = start
                while (i < end){
                    // Each step reads one UTF-16 char, not a full code point, so an emoji arrives
                    // as two surrogate halves.
                    var codePoint=source!![i];
                    if (!getIsEmoji(codePoint)){
                        buffer.append(codePoint);
                    }else{
                        if (context!=null){
                            // A toast is shown for every rejected character, so pasting several
                            // emoji shows several toasts.
                            Toast.makeText(context,"请勿输入表情!",Toast.LENGTH_SHORT).show();
                        }
                        // skip the second char of the surrogate pair
                        i++
                    }
                    i++
                }
                // Copies spans from the source so styled input keeps its styling, as InputFilter
                // requires when source is Spanned; only the kept length is copied, so spans stay
                // inside the shorter text when emoji were removed.
                if (source is Spanned) {
                    val sp = SpannableString(buffer)
                    // The copied range runs from start for the kept length.
                    TextUtils.copySpansFrom(source, start, start + buffer.length, null, sp, 0)
                    return sp
                } else {
                    return buffer
                }
            }
        }
    }

    private fun getIsEmoji(codePoint: Char): Boolean {
        // A Char is a single UTF-16 unit, so surrogate halves (0xD800 to 0xDFFF), 0xFFFE, 0xFFFF
        // and control characters below 0x20 other than NUL, tab, LF and CR all count as emoji.
        return !(codePoint==0x0.toChar() || codePoint==0x9.toChar() || codePoint==0xA.toChar()
                || codePoint==0xD.toChar() || (codePoint >= 0x20.toChar() && codePoint <= 0xD7FF.toChar())
                || (codePoint >= 0xE000.toChar() && codePoint <= 0xFFFD.toChar()) || (codePoint.toInt() >= 0x10000 && codePoint.toInt() <= 0x10FFFF));
    }

}
