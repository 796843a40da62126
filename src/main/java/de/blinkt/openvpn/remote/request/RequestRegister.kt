/*
 * Request body that carries the email, username and password for registering.
 */
package de.blinkt.openvpn.remote.request

data class RequestRegister(val email: String, val username: String, val password: String)
