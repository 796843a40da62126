/*
 * Declares no properties, and as a plain class its instances compare by identity.
 */
package de.blinkt.openvpn.remote.response

class EmptyResponse {
}
