/*
 * Carries a country's flag, display name and server list across Android parcels. It writes the
 * flag, then the name, then a server count followed by each server, and it reads them back in that
 * same order.
 */
package de.blinkt.openvpn.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class Country(
    val flag: CountryFlag,
    val name: String,
    val servers: List<Server>,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        flag.writeToParcel(parcel, 0)
        parcel.writeString(name)
        parcel.writeInt(servers.size)
        for (server in servers) {
            server.writeToParcel(parcel, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Country> {
        /**
         * Reads must mirror writeToParcel's order exactly. A null name throws here, and each of
         * the counted servers is rebuilt through the Server CREATOR field, which is looked up by
         * reflection.
         */
        override fun createFromParcel(parcel: Parcel) = Country(
            flag = CountryFlag.CREATOR.createFromParcel(parcel),
            name = parcel.readString()!!,
            servers = (0 until parcel.readInt()).map {
                (Server::class.java.getField("CREATOR").get(null) as Parcelable.Creator<*>).createFromParcel(parcel) as Server
            }
        )

        override fun newArray(size: Int) = arrayOfNulls<Country>(size)
    }
}
