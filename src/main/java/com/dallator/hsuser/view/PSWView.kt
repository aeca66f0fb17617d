/*
 * Builds a numeric password keypad from an inflated layout and turns its key presses into a
 * password string. The constructor inflates the layout into v and registers this object as the
 * click listener on each key. onClick then appends a key's label to a shared buffer, or removes
 * its last character, and passes the whole current string to the hosting context after each
 * change. clear empties the buffer without notifying anyone.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.dallator.hsuser.R
import com.dallator.hsuser.interfaces.ResponseListener

/***********
 * 这里将密码输入布局封装出来
 */
class PSWView(private var context:Context):View.OnClickListener{

    private val response:ResponseListener<in String>
    /**
     * Inflated with a null parent, so it has no layout parent until it is added somewhere; onClick
     * also looks keys up in it to read their labels.
     */
    var v:View
    private val pswSb:StringBuffer

    init {
        pswSb = StringBuffer()
        // Unchecked cast: the context must implement ResponseListener, or construction throws
        // ClassCastException.
        response = context as ResponseListener<in String>
        v = LayoutInflater.from(context).inflate(R.layout.password_keybord_ly, null)
        //绑定控件事件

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

    /*********
     * 我们写一个方法清空密码接口
     */
    fun clear(){
        // Resets the buffer without calling the listener, so the last string sent stays the last
        // one the listener saw.
        pswSb.setLength(0)

    }

    override fun onClick(v: View?) {
        when(v!!.id){
            // A key is appended only while the buffer holds fewer than six characters; once it is
            // full, presses neither change it nor call the listener.
            R.id.psw_one->if (pswSb.length<6) {
                // Appends the button's label rather than a fixed digit, so the layout's text
                // decides what is entered.
                pswSb.append(this.v.findViewById<Button>(R.id.psw_one).text)
                response.response(pswSb.toString())
            }
            R.id.psw_two->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_two).text)
                response.response(pswSb.toString())
            }
            R.id.psw_three->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_three).text)
                response.response(pswSb.toString())
            }
            R.id.psw_four->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_four).text)
                response.response(pswSb.toString())
            }
            R.id.psw_five->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_five).text)
                response.response(pswSb.toString())
            }
            R.id.psw_six->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_six).text)
                response.response(pswSb.toString())
            }
            R.id.psw_seven->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_seven).text)
                response.response(pswSb.toString())
            }
            R.id.psw_eight->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_eight).text)
                response.response(pswSb.toString())
            }
            R.id.psw_nine->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_nine).text)
                response.response(pswSb.toString())
            }
            R.id.psw_zero->if (pswSb.length<6) {
                pswSb.append(this.v.findViewById<Button>(R.id.psw_zero).text)
                response.response(pswSb.toString())
            }
            // Delete drops only the last character and reports the shorter string, for example
            // "123" becomes "12"; on an empty buffer nothing happens and no callback is sent.
            R.id.psw_delete->if (pswSb.length > 0) {
                pswSb.deleteCharAt(pswSb.length - 1)
                response.response(pswSb.toString())
            }
        }
    }
}
