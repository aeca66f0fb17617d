/*
 * onCreateView keeps the inflater, drops the title, runs initViews, which must assign v, and then
 * makes the window background transparent. The dialog and its window are null-checked, so without
 * a dialog only v is returned.
 */
package com.dallator.hsuser.base

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.dallator.hsuser.R

/**
 * Support-library dialog built by initViews into v; subclasses place and size the window.
 */
abstract class BaseDialogFragment2 : DialogFragment() {
    lateinit var v: View
    lateinit var inflater: LayoutInflater

    abstract fun initViews()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews()
        // Runs after initViews, once the layout is built.
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        return v
    }
}
