/*
 * onCreateView keeps the inflater, drops the title, applies cancel and then calls initViews, which
 * must assign v because v is returned as the view. onStart, when a window exists, makes its
 * background transparent, places it by gravity, and sets full width with the height from
 * getCustomHeight. Subclasses override getCustomHeight to fix a height.
 */
package com.dallator.hsuser.base

import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.dallator.hsuser.R

/**
 * Full-width dialog placed at gravity, built by initViews into v; getCustomHeight gives its height.
 */
abstract class BaseDialogFragment(private val gravity: Int = Gravity.CENTER, private val cancel: Boolean = true) : DialogFragment() {
    /**
     * Must be assigned in initViews; onCreateView reads it, and an unassigned lateinit throws.
     */
    lateinit var v: View
    lateinit var inflater: LayoutInflater

    abstract fun initViews()

    open fun getCustomHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.inflater = inflater
        // Called before the view is returned, since window features must be requested before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        isCancelable = cancel
        initViews()
        return v
    }

    override fun onStart() {
        super.onStart()
        // With no window the placement and size are skipped.
        val window = dialog.window ?: return
        window.setBackgroundDrawableResource(R.color.transparent)
        window.setGravity(gravity)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, getCustomHeight())
    }
}
