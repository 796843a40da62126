/*
 * Request body that carries only the email for a forgotten-password request.
 */
package de.blinkt.openvpn.remote.request

data class RequestForgotPassword(val email: String)
