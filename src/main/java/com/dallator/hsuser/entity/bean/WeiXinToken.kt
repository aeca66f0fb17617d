/*
 * Holds a WeChat token response as six strings, with expires_in kept as text rather than a number,
 * and makes it Parcelable. CREATOR rebuilds an instance through the Parcel constructor. The six
 * fields are read in the same order writeToParcel writes them, so both lists must change together.
 * describeContents returns 0 because the parcel carries no file descriptors.
 */
package com.dallator.hsuser.entity.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 微信token
 */
class WeiXinToken() : Parcelable {
    var access_token: String? = null
    var expires_in: String? = null
    var refresh_token: String? = null
    var openid: String? = null
    var scope: String? = null
    var unionid: String? = null

    companion object CREATOR : Parcelable.Creator<WeiXinToken> {
        override fun createFromParcel(parcel: Parcel): WeiXinToken {
            return WeiXinToken(parcel)
        }

        override fun newArray(size: Int): Array<WeiXinToken?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this() {
        access_token = parcel.readString()
        expires_in = parcel.readString()
        refresh_token = parcel.readString()
        openid = parcel.readString()
        scope = parcel.readString()
        unionid = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        parcel.writeString(expires_in)
        parcel.writeString(refresh_token)
        parcel.writeString(openid)
        parcel.writeString(scope)
        parcel.writeString(unionid)
    }
}
