/*
 * Pairs an IP and a port, both kept as strings, and parcels them as two strings written and read
 * in the same order. Reading throws if either string is null.
 */
package de.blinkt.openvpn.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class IpPort(
    val ip: String,
    val port: String,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ip)
        parcel.writeString(port)
    }

    companion object CREATOR : Parcelable.Creator<IpPort> {
        override fun createFromParcel(parcel: Parcel) = IpPort(
            ip = parcel.readString()!!,
            port = parcel.readString()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<IpPort>(size)
    }
}
