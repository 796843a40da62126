/*
 * Wraps a nullable list of ad unit items held under the android property.
 */
package de.blinkt.openvpn.remote.response

data class AdsUnit (
    val android: List<AdUnitItem>?

)
