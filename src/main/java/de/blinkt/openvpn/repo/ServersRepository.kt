/*
 * Contract for the server list and a test call, both exposing raw Retrofit responses.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.response.EmptyResponse
import de.blinkt.openvpn.remote.response.ResponseServers
import retrofit2.Response

interface ServersRepository {
    suspend fun getServers(): Response<ResponseServers>
    suspend fun testApi(): Response<EmptyResponse>
}
