/*
 * Fetches ad units over the network and keeps them in a list that later calls reuse.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.response.AdUnitItem
import de.blinkt.openvpn.remote.service.FreyaApiService

class AdsUnitRepositoryImpl(
    private val remote: FreyaApiService
) : AdsUnitRepository {
    private val adsUnit = ArrayList<AdUnitItem>()

    /**
     * Returns the cached list when it holds items. Otherwise a failed status throws, and a missing
     * body or android field adds nothing, so the next call fetches again.
     */
    override suspend fun getAdsUnit(): List<AdUnitItem> {
        if (adsUnit.isNotEmpty()) return getLoadedAdsUnit()

        val response = remote.getAdsUnit()
        if (!response.isSuccessful) throw Exception("")

        adsUnit.addAll(response.body()?.android ?: emptyList())
        return adsUnit
    }

    override fun getLoadedAdsUnit(): List<AdUnitItem> {
        return adsUnit
    }
}
