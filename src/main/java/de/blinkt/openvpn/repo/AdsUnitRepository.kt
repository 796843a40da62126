/*
 * Contract for fetching ad unit items and for reading those already fetched.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.response.AdUnitItem

interface AdsUnitRepository {
    suspend fun getAdsUnit(): List<AdUnitItem>
    fun getLoadedAdsUnit(): List<AdUnitItem>
}
