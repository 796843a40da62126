/*
 * Carries a nullable status string and a nullable message string.
 */
package de.blinkt.openvpn.remote.response

data class ResponseForgotPassword (
    val status: String?,
    val message: String?

)
