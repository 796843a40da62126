/*
 * Device token body where the customer id may be null and the platform defaults to android.
 */
package de.blinkt.openvpn.remote.request

data class RequestSendFirebaseToken(
    val device_token: String,
    val customer_id: String?,
    val platform: String = "android"
)
