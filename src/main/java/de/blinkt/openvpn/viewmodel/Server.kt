/*
 * Server endpoint data made Parcelable by @Parcelize, which generates its parcel writing and
 * reading code.
 */
package de.blinkt.openvpn.viewmodel

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Server(
    val city: String,
    val ipPort: IpPort,
    val obfs: String?,
    val serverType: Int,
    val ServerTypeName: String
) : Parcelable
