/*
 * Compares the server's app configuration with the installed versionCode and offers an update
 * dialog. checkUpdate fetches AppStartEntity through Api.getAppStatData, stores its data in
 * MyApplication.appStartConfig and keeps the url and info text. It then posts FORCE_UPDATE or
 * SOFT_UPDATE to mHandler, which shows UpdateDialog; accepting the dialog opens the url in a
 * browser. A download thread can also save the APK to external storage and post DOWNLOAD_FINISH,
 * after which the handler starts the installer on that file.
 */
package com.dallator.hsuser.update

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message

import com.dallator.hsuser.MyApplication
import com.dallator.hsuser.dialog.UpdateDialog
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.Response
import com.dallator.hsuser.interfaces.ResponseListener
import com.dallator.hsuser.net.Api
import com.st.milaysport.utils.SPUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * mContext must be an Activity, because showNoticeDialog casts it to reach its fragmentManager.
 */
class UpdateManager(private val mContext: Context, private val response: Response) {

    private var updateDialog: UpdateDialog? = null
    /**
     * Set by the download thread and read by installApk to locate the APK.
     */
    private var mSavePath: String? = null
    /**
     * Download percentage, recomputed after each read.
     */
    private var progress: Int = 0
    /**
     * When true, the download loop stops after the current chunk.
     */
    private var cancelUpdate: Boolean = false
    /**
     * UpdateDialog shows this info text and also uses it as the fragment tag.
     */
    private var msg = ""
    private var downPath = ""
    private var isUp = false

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                DOWNLOAD_FINISH -> installApk()
                SOFT_UPDATE -> showNoticeDialog(false)
                FORCE_UPDATE -> showNoticeDialog(true)
            }
        }
    }

    companion object {
        /**
         * DOWNLOAD has no branch in handleMessage, so progress messages are dropped.
         */
        private var SOFT_UPDATE = 3
        private var FORCE_UPDATE = 4

        private var DOWNLOAD = 1
        private var DOWNLOAD_FINISH = 2
    }

    fun checkUpdate() {
        isUpdate()
    }

    private fun isUpdate() {
        val versionCode = getVersionCode(mContext)


        Api.getAppStatData(object : Cback<AppStartEntity> {
            // On error, no dialog is shown.
            override fun onErr(errCode: String, errorDesc: String) {

            }

            override fun onSuccess(data: AppStartEntity) {
                if (data.data != null) {
                    MyApplication.appStartConfig = data.data

                    // A missing or non-numeric version becomes 0, which cannot exceed a normal
                    // versionCode, so no update is offered for it.
                    val forceCode = data.data!!.forceVersion?.toIntOrNull() ?: 0
                    val serviceCode = data.data!!.version?.toIntOrNull() ?: 0
                    // The !! operators throw inside this callback if the server omits url or info.
                    downPath = data.data!!.url!!
                    msg = data.data!!.info!!

                    // Example: forceVersion "12" with installed 10 gives a forced update.
                    isUp = forceCode > versionCode

                    if (isUp) {
                        mHandler.sendEmptyMessage(FORCE_UPDATE)
                    }

                    // The soft branch excludes the forced case, so at most one dialog is posted.
                    // The condition serviceCode - 1 >= versionCode means the server version must
                    // be greater: "14" against installed 13 posts SOFT_UPDATE, but against
                    // installed 14 it does not.
                    if (!(forceCode > versionCode) && serviceCode - 1 >= versionCode) {
                        mHandler.sendEmptyMessage(SOFT_UPDATE)
                    }

                }
            }
        })
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    private fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            versionCode = pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    private fun showNoticeDialog(force: Boolean) {
        updateDialog = UpdateDialog()
        val args = Bundle()
        args.putBoolean("force", force)
        updateDialog?.arguments = args
        // Open the download address in a browser
        updateDialog?.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                val uri = Uri.parse(downPath)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                mContext.startActivity(intent)
            }
        }

        // A forced dialog cannot be dismissed with back or an outside tap.
        if (force)
            updateDialog?.isCancelable = false
        updateDialog?.show((mContext as Activity).fragmentManager, msg)
    }

    private fun installApk() {
        // Clears these two preference keys before the installer starts.
        SPUtils.remove(mContext, "is_first")
        SPUtils.remove(mContext, "upload")

        // This is the same file name the download thread writes. If nothing has been saved yet,
        // the method returns.
        val apkFile = File(mSavePath, "onelife.apk")
        if (!apkFile.exists()) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive")
        mContext.startActivity(intent)
    }

    private inner class downloadApkThread : Thread() {
        override fun run() {
            try {
                // Without mounted external storage, the thread ends without downloading.
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {

                    val sdpath = Environment.getExternalStorageDirectory().toString() + "/"
                    mSavePath = sdpath + "download"
                    val url = URL(downPath)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connect()

                    // contentLength is -1 when the server does not send a length.
                    val length = conn.contentLength
                    val ins = conn.inputStream

                    val file = File(mSavePath!!)
                    if (!file.exists()) {
                        file.mkdir()
                    }
                    val apkFile = File(mSavePath, "onelife.apk")
                    val fos = FileOutputStream(apkFile)
                    var count = 0
                    val buf = ByteArray(1024)

                    do {
                        val numread = ins.read(buf)
                        count += numread
                        // Example: with a length of 2048, reading 512 bytes gives 25 and 2048
                        // bytes gives 100.
                        progress = (count.toFloat() / length * 100).toInt()
                        mHandler.sendEmptyMessage(DOWNLOAD)
                        // read returns -1 at end of stream, so the finish message is posted before
                        // that chunk would be written.
                        if (numread <= 0) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH)
                            break
                        }
                        fos.write(buf, 0, numread)
                    } while (!cancelUpdate)
                    fos.close()
                    ins.close()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
