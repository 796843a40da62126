/*
 * Pairs an ad unit name with its key, both of which may be null.
 */
package de.blinkt.openvpn.remote.response

data class AdUnitItem (
    val name: String?,
    val key: String?

)
