/*
 * Cycles the text through a list of Spanned lines, advancing every INTERVAL ms with a Runnable
 * that reposts itself; setList restarts the cycle at the first entry and onDetachedFromWindow
 * stops it.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.text.Spanned
import android.util.AttributeSet
import android.widget.TextView

/**
 * One line that shows each entry of its list in turn, every few seconds; a tap reports the entry
 * shown.
 */
class VerticalScrollTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private var list: List<Spanned> = emptyList()
    private var index = 0
    private var listener: ItemOnClickListener? = null

    private val next = object : Runnable {
        override fun run() {
            if (list.isEmpty()) return
            // Wraps to the first entry: with 3 entries the index goes 0, 1, 2, 0.
            index = (index + 1) % list.size
            text = list[index]
            postDelayed(this, INTERVAL)
        }
    }

    init {
        // An empty list reports no click.
        setOnClickListener { if (list.isNotEmpty()) listener?.onClick(index, list[index]) }
    }

    fun setList(list: List<Spanned>) {
        // Removing the pending step first keeps only one cycle running.
        removeCallbacks(next)
        this.list = list
        index = 0
        text = if (list.isEmpty()) "" else list[0]
        // A single entry is shown without cycling.
        if (list.size > 1) postDelayed(next, INTERVAL)
    }

    fun setItemOnClickListener(listener: ItemOnClickListener) {
        this.listener = listener
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    interface ItemOnClickListener {
        fun onClick(position: Int, textView: Spanned?)
    }

    companion object {
        private const val INTERVAL = 3000L
    }
}
