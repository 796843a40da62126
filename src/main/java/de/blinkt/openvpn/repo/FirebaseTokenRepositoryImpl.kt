/*
 * Wraps the token and customer id into one request and posts it. The returned Response is not
 * inspected.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.request.RequestSendFirebaseToken
import de.blinkt.openvpn.remote.service.FreyaApiService

class FirebaseTokenRepositoryImpl(
    private val remote: FreyaApiService,
) : FirebaseTokenRepository {
    override suspend fun sendFirebaseToken(token: String, customerId: String?) {
        remote.sendFirebaseToken(RequestSendFirebaseToken(token, customerId))
    }
}
