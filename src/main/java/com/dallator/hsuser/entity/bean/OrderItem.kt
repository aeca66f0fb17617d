/*
 * Carries one order between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor walk the fourteen fields in one fixed order, so a field that is added, removed or
 * moved must change in both alike. CREATOR builds instances through that constructor. The four
 * non-null price strings fall back to "0" if they are read back as null.
 */
package com.dallator.hsuser.entity.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One order; prices are decimal strings, createDate epoch milliseconds.
 */
class OrderItem() : Parcelable {
    var id: String? = null
    var shopId: String? = null
    var shopName: String? = null
    var shopLogo: String? = null
    var status: String? = null
    var payType: String? = null
    var totalPrice: String = "0"
    var discountPrice: String = "0"
    var integralPrice: String = "0"
    var integralUseAmount: String? = null
    var payPrice: String = "0"
    var integralProduce: String? = null
    var createDate: Long = 0
    var boutiqueEnabled: Boolean = false

    /**
     * Gives callers an is-prefixed accessor next to the property's own getBoutiqueEnabled.
     */
    fun isBoutiqueEnabled() = boutiqueEnabled

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        shopId = parcel.readString()
        shopName = parcel.readString()
        shopLogo = parcel.readString()
        status = parcel.readString()
        payType = parcel.readString()
        totalPrice = parcel.readString() ?: "0"
        discountPrice = parcel.readString() ?: "0"
        integralPrice = parcel.readString() ?: "0"
        integralUseAmount = parcel.readString()
        payPrice = parcel.readString() ?: "0"
        integralProduce = parcel.readString()
        createDate = parcel.readLong()
        // The flag travels as an int. 1 reads back as true, and any other value reads back as
        // false.
        boutiqueEnabled = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shopId)
        parcel.writeString(shopName)
        parcel.writeString(shopLogo)
        parcel.writeString(status)
        parcel.writeString(payType)
        parcel.writeString(totalPrice)
        parcel.writeString(discountPrice)
        parcel.writeString(integralPrice)
        parcel.writeString(integralUseAmount)
        parcel.writeString(payPrice)
        parcel.writeString(integralProduce)
        parcel.writeLong(createDate)
        // This must stay the last write, to match the readInt at the end of the Parcel
        // constructor.
        parcel.writeInt(if (boutiqueEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OrderItem> {
        override fun createFromParcel(parcel: Parcel) = OrderItem(parcel)
        override fun newArray(size: Int): Array<OrderItem?> = arrayOfNulls(size)
    }
}
