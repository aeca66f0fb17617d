package com.dallator.hsuser.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.dallator.hsuser.interfaces.ResponseListener

/**
 * Tells a user who was signed out from elsewhere to sign in again.
 */
@SuppressLint("ValidFragment")
class ForceLogoutDialog(private val listener: ResponseListener<Int>) : DialogFragment() {

    /**
     * Only the confirm button calls listener, always with 0.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage("您的账号已在其他设备登录，请重新登录")
            .setPositiveButton("确定") { _, _ -> listener.response(0) }
            .create()
    }
}
