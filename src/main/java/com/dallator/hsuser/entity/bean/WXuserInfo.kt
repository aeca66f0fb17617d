/*
 * Carries a WeChat user's profile as nullable strings and makes it Parcelable, so it can travel in
 * an Intent or Bundle. The CREATOR companion rebuilds an instance through the Parcel constructor.
 * That constructor reads the eight strings in exactly the order writeToParcel writes them. Adding,
 * removing or reordering a field means changing both methods together, or values land in the wrong
 * fields.
 */
package com.dallator.hsuser.entity.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 微信用户信息
 */
class WXuserInfo() : Parcelable {
    var city: String? = null//城市
    var country: String? = null//国家
    var headimgurl: String? = null//用户头像
    var nickname: String? = null//昵称
    var openid: String? = null
    var province: String? = null//省份
    var sex: String? = null//用户性别
    var unionid: String? = null

    companion object CREATOR : Parcelable.Creator<WXuserInfo> {
        override fun createFromParcel(parcel: Parcel): WXuserInfo {
            return WXuserInfo(parcel)
        }

        override fun newArray(size: Int): Array<WXuserInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null written by writeString comes back as null from readString, so unset fields survive
     * the round trip.
     */
    constructor(parcel: Parcel) : this() {
        city = parcel.readString()
        country = parcel.readString()
        headimgurl = parcel.readString()
        nickname = parcel.readString()
        openid = parcel.readString()
        province = parcel.readString()
        sex = parcel.readString()
        unionid = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(headimgurl)
        parcel.writeString(nickname)
        parcel.writeString(openid)
        parcel.writeString(province)
        parcel.writeString(sex)
        parcel.writeString(unionid)
    }
}
