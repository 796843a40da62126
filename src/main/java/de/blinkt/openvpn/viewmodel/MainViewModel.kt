/*
 * Holds the main screen's data: VPN servers grouped by country, the server-type filter options and
 * the ad units. On creation it fetches the server list once, merges the flat API entries into
 * countries and records the server types. Only after that load succeeds does it load ad units.
 * Progress and results go to observers through `uiState`, and the cached `servers` list is reused
 * by the selection and filter methods.
 */
package de.blinkt.openvpn.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.remote.response.AdUnitItem
import de.blinkt.openvpn.remote.response.ResponseUser
import de.blinkt.openvpn.repo.AdsUnitRepository
import de.blinkt.openvpn.repo.ServersRepository
import de.blinkt.openvpn.repo.UserRepository
import de.blinkt.openvpn.views.CountriesAdapter
import kotlinx.coroutines.launch

/**
 * All LiveData writes happen on the main thread, either directly from UI calls or from
 * `viewModelScope` coroutines, which run on the main dispatcher.
 */
class MainViewModel(
    private val context: Application,
    private val serversRepository: ServersRepository,
    private val userRepository: UserRepository,
    private val adsUnitRepository: AdsUnitRepository
) : AndroidViewModel(context) {

    /**
     * Cache of the merged server list. It starts empty and is filled only by `getServers`, and it
     * is never cleared.
     */
    private val servers = arrayListOf<Country>()
    val uiState = MutableLiveData<MainUiStat>()
    val onServerSelected = MutableLiveData<SelectedServer>()
    /**
     * Maps a type number to its display name. It is a LinkedHashMap, so `serversTypes` lists
     * entries in insertion order.
     */
    private val serversType = mutableMapOf<Int, String>()
    /**
     * Type number that stands for "no filter" in `serverTypeSelected` and in the "All" entry.
     */
    private val ALLServerType = 0

    fun hasUser(): Boolean {
        val token = userRepository.getToken()
        // A null, empty or whitespace-only token all count as having no user.
        return token.isNullOrBlank().not()
    }

    val userData: ResponseUser.User
        get() {
            return userRepository.getUserData()
        }

    fun logout() {
        userRepository.logout()
    }

    /**
     * Fetching starts as soon as the view model is created, so a later observer receives the
     * latest `uiState` value.
     */
    init {
        getServers()
    }

    fun retry() {
        getServers()
    }

    private fun getServers() {
        // Once servers are cached, a retry skips the network call and only reloads ad units.
        if (servers.isNotEmpty()) {
            loadAdUnits()
            return
        }
        viewModelScope.launch {
            try {
                uiState.value = MainUiStat.Loading
                val response = serversRepository.getServers()
                if (response.isSuccessful) {
                    if (response.body()?.status == "success") {
                        // If `countries` is null, nothing is merged, but the type map and ad-unit
                        // loading still run.
                        response.body()!!.countries?.let { serversApi ->
                            serversApi.forEach { apiServer ->
                                val index =
                                    servers.indexOfFirst { it.name == apiServer.country }
                                // API entries are flat, one per server, so they are grouped by
                                // country name. For example, Germany/Berlin and then
                                // Germany/Frankfurt produce one Country holding two servers.
                                if (index != -1) {
                                    val newServers = arrayListOf<Server>()
                                    newServers.addAll(servers[index].servers)
                                    // An entry whose city, IP and port match an existing server in
                                    // that country is not added again.
                                    if (servers[index].servers.none { server ->
                                            server.city == apiServer.city &&
                                                    server.ipPort.ip == apiServer.ip &&
                                                    server.ipPort.port == apiServer.ovpn_port
                                        }) {
                                        newServers.add(
                                            Server(
                                                apiServer.city ?: "",
                                                IpPort(
                                                    apiServer.ip ?: "",
                                                    apiServer.ovpn_port ?: ""
                                                ),
                                                apiServer.obfs,
                                                apiServer.type_number ?: 0,
                                                apiServer.type_name ?: ""
                                            )
                                        )
                                    }
                                    // The element is replaced with a copy that holds the grown
                                    // list, rather than being changed in place.
                                    servers[index] = servers[index].copy(
                                        servers = newServers
                                    )
                                } else {
                                    servers.add(
                                        Country(
                                            CountryFlag(apiServer.flag),
                                            apiServer.country ?: "",
                                            listOf(
                                                Server(
                                                    apiServer.city ?: "",
                                                    IpPort(
                                                        apiServer.ip ?: "",
                                                        apiServer.ovpn_port ?: ""
                                                    ),
                                                    apiServer.obfs,
                                                    apiServer.type_number ?: 0,
                                                    apiServer.type_name ?: ""
                                                )
                                            )
                                        )
                                    )
                                }
                                // The main server becomes the default when no country is stored yet
                                if (apiServer.main == 1) {
                                    // The defaults are written only when the stored country is
                                    // non-null and empty. After the first main entry with a
                                    // country name is stored, later main entries are skipped.
                                    if (SharedPrefHelper.getInstance(context)
                                            .country != null && SharedPrefHelper.getInstance(
                                            context
                                        ).country!!.isEmpty()
                                    ) {
                                        SharedPrefHelper.getInstance(context).country =
                                            apiServer.country ?: ""
                                        SharedPrefHelper.getInstance(context).ip =
                                            apiServer.ip ?: ""
                                        SharedPrefHelper.getInstance(context).port =
                                            apiServer.ovpn_port ?: ""
                                        SharedPrefHelper.getInstance(context).setFlag(
                                            apiServer.flag ?: "")
                                    }
                                }
                            }
                        }
                        // If several servers share a type number with different names, the last
                        // name seen wins.
                        servers.forEach { country ->
                            country.servers.forEach { server ->
                                serversType[server.serverType] = server.ServerTypeName
                            }
                        }
                        // This is written last, so it overrides the name of any server whose type
                        // number is 0 (including a null `type_number` defaulted to 0). It keeps
                        // that key's earlier position in the map if one existed.
                        serversType[ALLServerType] = "All"
                        loadAdUnits()
                    } else {
                        // A successful HTTP reply with a status other than "success" shows the
                        // server's message before reporting Error.
                        Toast.makeText(
                            context,
                            response.body()?.message,
                            Toast.LENGTH_LONG
                        ).show()
                        uiState.value = MainUiStat.Error
                    }
                } else {
                    uiState.value = MainUiStat.Error
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any exception thrown during the request or the merge ends the load in the Error
                // state.
                uiState.value = MainUiStat.Error
            }
        }
    }

    /**
     * A fresh adapter list is built from the cache on every read.
     */
    val loadedServer: List<CountriesAdapter.ServerListAdapterData.ServerListAdapterCountry>
        get() =
            servers.map {
                CountriesAdapter.ServerListAdapterData.ServerListAdapterCountry(
                    it
                )
            }

    fun isCountrySelected(country: Country): Boolean {
        // Selection is matched by the stored country name, not by flag or server.
        return country.name == SharedPrefHelper.getInstance(context).country
    }

    fun countrySelected(country: Country) {
        uiState.value = MainUiStat.CountryData(country)
    }

    fun serverSelected(selectedServer: Server) {
        // Servers are matched by `ipPort` equality, and the emitted index is the position within
        // that country's list. `return@forEach` only leaves the current country, so if the same
        // address appears under several countries, the last one is emitted.
        servers.forEach { country ->
            country.servers.forEachIndexed { index, server ->
                if (selectedServer.ipPort == server.ipPort) {
                    onServerSelected.value = SelectedServer(country, index)
                    return@forEach
                }
            }
        }
    }

    fun serverTypeSelected(type: Int) {
        val data = arrayListOf<Country>()
        // For example, with Germany [types 1, 2] and France [type 1], type 2 yields only Germany
        // holding its type-2 server.
        if (type == ALLServerType) {
            data.addAll(servers)
        } else {
            servers.forEach { country ->
                val newServers = country.servers.filter { it.serverType == type }
                if (newServers.isNotEmpty()) {
                    data.add(country.copy(servers = newServers))
                }
            }
        }
        // When no country has a matching server, `uiState` is left unchanged, so the previous list
        // stays on screen.
        if (data.isNotEmpty())
            uiState.value = MainUiStat.Servers(data.map { CountriesAdapter.ServerListAdapterData.ServerListAdapterCountry(it) })
    }

    /**
     * This contains the "All" entry only after a successful server load, and it is empty before
     * that.
     */
    val serversTypes: List<Pair<Int, String>>
        get() = serversType.map { it.key to it.value }

    /**
     * Failures are only printed; no state is emitted.
     */
    fun testApi() {
        viewModelScope.launch {
            try {
                serversRepository.testApi()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    val loadedAdUnits: List<AdUnitItem>
        get() = adsUnitRepository.getLoadedAdsUnit()

    private fun loadAdUnits() {
        viewModelScope.launch {
            try {
                // After a fresh server load this is a second Loading emission. LoadDataCompleted
                // is the only signal that both servers and ad units are ready.
                uiState.value = MainUiStat.Loading
                adsUnitRepository.getAdsUnit()
                uiState.value = MainUiStat.LoadDataCompleted
            } catch (e: Exception) {
                e.printStackTrace()
                uiState.value = MainUiStat.Error
            }
        }
    }

    /**
     * States observed by the UI. Servers carries a filtered list, and CountryData carries one
     * country chosen in `countrySelected`.
     */
    sealed class MainUiStat {
        object Loading : MainUiStat()
        object LoadDataCompleted : MainUiStat()
        object Error : MainUiStat()
        data class Servers(val countries: List<CountriesAdapter.ServerListAdapterData>) : MainUiStat()
        data class CountryData(val country: Country) : MainUiStat()
    }
}
