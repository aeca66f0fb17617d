/*
 * Drives a numeric password keypad: the inflated layout in v routes its key taps to onClick, which
 * appends the tapped button's label to a buffer of at most six characters, or removes the last one
 * on delete, and then passes the whole current string to the ResponseListener. The listener hears
 * every change, so it sees partial entries and can act once the length reaches six. clear empties
 * the buffer for a new entry without notifying the listener.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.dallator.hsuser.R
import com.dallator.hsuser.interfaces.ResponseListener

/**
 * 付款密码键盘
 */
class DialogPassView(context: Context, response: ResponseListener<in String>) : View.OnClickListener {
    /**
     * Entered characters; the checks in onClick keep its length between zero and six.
     */
    private var pswSb: StringBuffer
    /**
     * Inflated with a null root, so the caller must add v to a dialog or container to show the
     * keypad.
     */
    var v: View = LayoutInflater.from(context).inflate(R.layout.password_keybord_ly, null)
    private var response: ResponseListener<in String>

    /**
     * Registers this object for eleven buttons and the delete layout; a tap on a registered id
     * with no branch in onClick, such as psw_point, reaches the empty else branch and leaves the
     * buffer unchanged.
     */
    init {
        pswSb = StringBuffer()
        this.response = response
        v.findViewById<Button>(R.id.psw_one).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_two).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_three).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_four).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_five).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_six).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_seven).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_eight).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_nine).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_point).setOnClickListener(this)
        v.findViewById<Button>(R.id.psw_zero).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.psw_delete).setOnClickListener(this)
    }


    override fun onClick(view: View?) {

        // view!! throws if null is passed. Example: with five characters held, a digit tap makes
        // six and the listener gets the six-character string; a seventh tap fails the length check
        // and sends nothing.
        when (view!!.id) {

            R.id.psw_zero -> {
                if (pswSb.length < 6) {
                    // The appended text is the button's label from the layout, looked up through v
                    // rather than taken from the clicked view.
                    val button = v.findViewById<Button>(R.id.psw_zero)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_one -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_one)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_two -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_two)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_three -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_three)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_four -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_four)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_five -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_five)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_six -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_six)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_seven -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_seven)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_eight -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_eight)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_nine -> {
                if (pswSb.length < 6) {
                    val button = v.findViewById<Button>(R.id.psw_nine)
                    pswSb.append(button.text)
                    response.response(pswSb.toString())
                }
            }
            R.id.psw_delete -> {
                // On an empty buffer delete does nothing and no callback fires.
                if (pswSb.length > 0) {
                    pswSb.deleteCharAt(pswSb.length - 1)//删除最后一个字符
                    response.response(pswSb.toString())
                }
            }
            else -> {
            }
        }
    }

    /**
     * Sends no callback, so the listener still holds the last string it saw until the next key
     * press.
     */
    fun clear() {
        pswSb.setLength(0)
    }
}
