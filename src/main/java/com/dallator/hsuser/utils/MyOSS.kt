/*
 * Uploads a picture in three steps: it fetches storage details with Api.getOSStoken, reads the
 * picture's bytes, then PUTs them through OkHttpKit. A failure at any step ends in cback.onErr.
 */
package com.dallator.hsuser.utils

import android.content.Context
import android.net.Uri
import com.dallator.hsuser.entity.OssArgsOutEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import java.io.File

/**
 * Uploads a picture to object storage with the temporary credentials of Api.getOSStoken; cback
 * gets the picture's address.
 */
object MyOSS {

    fun upload(context: Context, uri: Uri, phone: String, type: String, cback: Cback<String>) {
        Api.getOSStoken(phone, object : Cback<OssArgsOutEntity> {
            override fun onSuccess(data: OssArgsOutEntity) {
                val bytes = try {
                    // A file: URI is read straight from disk. Any other scheme goes through the
                    // ContentResolver.
                    if (uri.scheme == "file") File(uri.path!!).readBytes()
                    else context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                } catch (e: Exception) {
                    cback.onErr("-1", "读取图片失败")
                    return
                }
                // The object name has the form host/type/phone_millis.jpg, and this same URL is
                // what cback receives.
                val url = data.data.host + "/" + type + "/" + phone + "_" + System.currentTimeMillis() + ".jpg"
                if (OkHttpKit.put(url, "image/jpeg", bytes)) cback.onSuccess(url)
                else cback.onErr("-1", "图片上传失败")
            }

            override fun onErr(errCode: String, errorDesc: String) {
                cback.onErr(errCode, errorDesc)
            }
        })
    }
}
