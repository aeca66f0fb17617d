/*
 * Shows Android toasts through static helpers on the companion object, each taking a CharSequence
 * or a string resource id, and each doing nothing while isShow is false.
 */
package com.dallator.hsuser.utils

import android.content.Context
import android.widget.Toast

class T private constructor()
{
    init {
        // The throw blocks every instance, so the class serves only as a holder for its companion
        // functions.
        throw UnsupportedOperationException("cannot be instantiated")
    }

    companion object {

        private var isShow = true


        fun showShort(context: Context, message: CharSequence) {
            if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * The Int is a string resource id that Toast.makeText resolves, not a number to print.
         */
        fun showShort(context: Context, message: Int) {
            if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showLong(context: Context, message: CharSequence) {
            if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun showLong(context: Context, message: Int) {
            if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun show(context: Context, message: CharSequence, duration: Int) {
            if (isShow)
            Toast.makeText(context, message, duration).show()
        }

        fun show(context: Context, message: Int, duration: Int) {
            if (isShow)
            Toast.makeText(context, message, duration).show()
        }

    }



}
