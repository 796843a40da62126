/*
 * Contract for reporting a push token with an optional customer id.
 */
package de.blinkt.openvpn.repo

interface FirebaseTokenRepository {
    suspend fun sendFirebaseToken(token: String, customerId: String?)
}
