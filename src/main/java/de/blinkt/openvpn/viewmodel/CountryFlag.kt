/*
 * Holds a flag as an optional URL and an optional resource id, and parcels the URL string followed
 * by the marked resource id.
 */
package de.blinkt.openvpn.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class CountryFlag(
    val flagUrl: String? = null,
    val flagRes: Int? = null,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(flagUrl)
        // A presence marker precedes the resource id
        if (flagRes != null) {
            parcel.writeInt(1)
            parcel.writeInt(flagRes)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<CountryFlag> {
        /**
         * A marker of 0 means no id follows, and any other value makes the next int the id. For
         * example, the ints 1 then 42 yield flagRes 42.
         */
        override fun createFromParcel(parcel: Parcel) = CountryFlag(
            flagUrl = parcel.readString(),
            flagRes = if (parcel.readInt() != 0) parcel.readInt() else null,
        )

        override fun newArray(size: Int) = arrayOfNulls<CountryFlag>(size)
    }
}
