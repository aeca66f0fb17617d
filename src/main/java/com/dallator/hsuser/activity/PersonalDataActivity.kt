/*
 * Shows the cached user from MyApplication.userInfo and lets the user change the nickname through
 * a text dialog or the portrait through the system image picker. Both edits end in save. A new
 * nickname goes there directly, while a picked image is first uploaded with MyOSS and the string
 * it returns is saved as the portrait. After the server accepts the change, the user info is
 * fetched again, stored back in MyApplication.userInfo and redrawn, so the screen shows the
 * fetched values rather than the local edit. A progress dialog covers each network step and is
 * cancelled at the end of every success or error path.
 */
package com.dallator.hsuser.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.R
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.dialog.CommonSimpleDialog
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.utils.MyOSS
import com.dallator.hsuser.view.GildeCircleHeadView

/**
 * The signed-in user's name and portrait, both editable; the phone is shown as bound.
 */
class PersonalDataActivity : BaseActivity() {
    /**
     * Request code that links onActivityResult to the picker started from the portrait row. It is
     * the only request code this screen uses.
     */
    private val PICK_PORTRAIT = 1

    override fun initViews() {
        setContentView(R.layout.activity_personal_data)
        findViewById<TextView>(R.id.title_tv).text = "个人资料"
        showUser()
    }

    private fun showUser() {
        // With no cached user nothing is filled, and the layout keeps its own texts and image.
        val user = MyApplication.userInfo ?: return
        findViewById<TextView>(R.id.tv_personal_name).text = user.nickName
        findViewById<TextView>(R.id.tv_personal_phone).text = user.mobilePhone
        // The portrait is center-cropped and then transformed by GildeCircleHeadView. The
        // placeholder shows while loading and stays if the load fails.
        Glide.with(context).load(user.portrait).placeholder(R.mipmap.other_iocn_head).error(R.mipmap.other_iocn_head)
            .transform(CenterCrop(context), GildeCircleHeadView(context)).into(findViewById<ImageView>(R.id.iv_personal_portrait))
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> finish()
            R.id.layout_personal_name -> {
                val dialog = CommonSimpleDialog()
                dialog.setTitle("修改昵称")
                // Pre-fills the current nickname, or empty text when no user is cached.
                dialog.setContentTXT(MyApplication.userInfo?.nickName ?: "")
                // Input is capped at 16 characters with emoji refused. Whatever the dialog accepts
                // goes to save as the new name.
                dialog.setMaxLength(16)
                dialog.setProhibitEmoji(true)
                dialog.setOnSuccessListener(object : ResponseListener<String> {
                    override fun response(data: String) {
                        // Only the name is passed; the portrait argument is null.
                        save(data, null)
                    }
                })
                dialog.show(fragmentManager, "")
            }
            R.id.layout_personal_portrait -> {
                startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), PICK_PORTRAIT)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without an Intent or Uri, as from a cancelled picker, is ignored before the
        // request code is even checked.
        val uri: Uri = data?.data ?: return
        // Only the picker's own request with RESULT_OK goes on to upload.
        if (requestCode != PICK_PORTRAIT || resultCode != RESULT_OK) return
        showProgessDialog(false)
        // The image is uploaded under the user's phone and the "portrait" label. The string handed
        // to onSuccess becomes the saved portrait.
        MyOSS.upload(context, uri, MyApplication.userInfo?.mobilePhone ?: "", "portrait", object : Cback<String> {
            override fun onSuccess(data: String) {
                save(null, data)
            }

            override fun onErr(errCode: String, errorDesc: String) {
                // A failed upload hides the progress shown above, and save is never reached.
                dialogCancel()
                showErrMsg(errCode, errorDesc)
            }
        })
    }

    private fun save(name: String?, portrait: String?) {
        showProgessDialog(false)
        // The first argument is always null here, and only one of name and portrait is set per
        // call.
        Api.setUserInfo(null, name, portrait, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                // Re-reads the user after a successful save, so the cache holds the server's copy.
                Api.getUerInfo(object : Cback<LoginEntity> {
                    override fun onSuccess(data: LoginEntity) {
                        // The cache update and redraw are moved to the UI thread, because showUser
                        // touches views.
                        runOnUiThread {
                            dialogCancel()
                            MyApplication.userInfo = data.data
                            showUser()
                        }
                    }

                    // Reached after the save itself succeeded, so the change is stored but the
                    // cache and screen keep the old values.
                    override fun onErr(errCode: String, errorDesc: String) {
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {
                dialogCancel()
                showErrMsg(errCode, errorDesc)
            }
        })
    }
}
