/*
 * Request body that holds the username and password fields for a login call.
 */
package de.blinkt.openvpn.remote.request

data class RequestLogin(val username: String, val password: String)
