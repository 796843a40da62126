/*
 * Combines status, message and api_token with a nested User record that may itself be null.
 */
package de.blinkt.openvpn.remote.response

data class ResponseUser (
    val status: String?,
    val message: String?,
    val api_token: String?,
    val user: User?

) {
    /**
     * The id is kept as a String rather than a number.
     */
    data class User (
        val email: String?,
        val username: String?,
        val id: String?

    )
}
