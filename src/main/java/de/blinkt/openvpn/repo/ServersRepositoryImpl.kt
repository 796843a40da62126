/*
 * Passes both calls straight to the API service and returns each Response untouched, so callers
 * handle status codes and empty bodies.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.response.EmptyResponse
import de.blinkt.openvpn.remote.response.ResponseServers
import de.blinkt.openvpn.remote.service.FreyaApiService
import retrofit2.Response

class ServersRepositoryImpl(
    private val remote: FreyaApiService,
) : ServersRepository {
    override suspend fun getServers(): Response<ResponseServers> {
        return remote.getServers()
    }

    override suspend fun testApi(): Response<EmptyResponse> {
        return remote.testApi()
    }
}
