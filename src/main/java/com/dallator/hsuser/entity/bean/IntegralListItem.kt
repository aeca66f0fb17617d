/*
 * Carries one points entry between Android components as a Parcelable: writeToParcel writes the
 * six fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Any field that is added must go at the same place in both.
 */
package com.dallator.hsuser.entity.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One points flow; amount is a signed whole number as a string, createDate epoch milliseconds.
 */
class IntegralListItem() : Parcelable {
    var id: String? = null
    var amount: String = "0"
    var typeMark: String? = null
    var mark: String? = null
    var sourceId: String? = null
    var createDate: Long = 0

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        // readString returns a nullable String, so the fallback keeps amount non-null;
        // writeToParcel never writes a null here.
        amount = parcel.readString() ?: "0"
        typeMark = parcel.readString()
        mark = parcel.readString()
        sourceId = parcel.readString()
        createDate = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(amount)
        parcel.writeString(typeMark)
        parcel.writeString(mark)
        parcel.writeString(sourceId)
        parcel.writeLong(createDate)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<IntegralListItem> {
        override fun createFromParcel(parcel: Parcel) = IntegralListItem(parcel)
        override fun newArray(size: Int): Array<IntegralListItem?> = arrayOfNulls(size)
    }
}
