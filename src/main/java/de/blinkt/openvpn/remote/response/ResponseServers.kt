/*
 * Holds a status, a message and a nullable list of server entries, each of which is a nested
 * ResponseServer.
 */
package de.blinkt.openvpn.remote.response

data class ResponseServers (
    val status: String?,
    val message: String?,
    val countries: List<ResponseServer>?
) {
    /**
     * Every field may be null. The port is kept as a String, while main and type_number are Ints.
     */
    data class ResponseServer (
        val city: String?,
        val country: String?,
        val ip: String?,
        val ovpn_port: String?,
        val flag: String?,
        val obfs: String?,
        val main: Int?,
        val type_number: Int?,
        val type_name: String?

    )
}
