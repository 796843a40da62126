/*
 * Tests MainViewModel's loading rules against the backend double: how servers are grouped into
 * countries, how the type filter behaves, which failures end in Error, and that a Country survives
 * a Parcel round trip. Because the class passes hosted = false, no host runs until a test calls
 * load(), which starts one. Each test therefore sets backend.answers before calling load(). The
 * failure test calls Host.stop() before each new load() so that every load runs on a fresh host.
 */
package de.blinkt.openvpn

import android.os.Parcel
import de.blinkt.openvpn.viewmodel.Country
import de.blinkt.openvpn.viewmodel.CountryFlag
import de.blinkt.openvpn.viewmodel.IpPort
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.viewmodel.MainViewModel.MainUiStat
import de.blinkt.openvpn.viewmodel.Server
import de.blinkt.openvpn.views.CountriesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RulesTest : HostedTest(hosted = false) {

    /** A new MainViewModel, as the splash makes it, once it has loaded or failed. */
    private fun load(storedCountry: String = ""): MainViewModel {
        // No call in this file starts the load, so fetching the view model on the next lines is
        // what is expected to start it. The host URL and the stored country must be in place
        // before that fetch.
        Host.start(backend.url)
        prefs.country = storedCountry
        val viewModel = KoinContextHandler.get().get<MainViewModel>()
        // The wait also ends on Error, so the failure tests get a view model back to inspect
        // instead of timing out.
        Host.waitFor("load") { viewModel.uiState.value.let { it == MainUiStat.LoadDataCompleted || it == MainUiStat.Error } }
        return viewModel
    }

    /**
     * Every entry is cast to the country variant, so any other entry type throws
     * ClassCastException and fails the test. For example, Germany holding Berlin and Frankfurt
     * maps to ("Germany", ["Berlin", "Frankfurt"]).
     */
    private fun names(countries: List<CountriesAdapter.ServerListAdapterData>) = countries.map {
        (it as CountriesAdapter.ServerListAdapterData.ServerListAdapterCountry).country.let { c -> c.name to c.servers.map(Server::city) }
    }

    @Test fun serversAreGroupedByCountryWithTheirTypesAndFilters() {
        backend.answers["geo-countries"] = Backend.json(Backend.countries(
            Backend.server("Berlin", "Germany", "127.0.1.2"),
            Backend.server("Berlin", "Germany", "127.0.1.2"),
            Backend.server("Frankfurt", "Germany", "127.0.1.3", type = 2, typeName = "Streaming"),
            Backend.server("New York", "United States", "127.0.1.1", main = 1),
        ))
        val viewModel = load(storedCountry = "Germany")
        assertEquals(listOf("Germany" to listOf("Berlin", "Frankfurt"), "United States" to listOf("New York")), names(viewModel.loadedServer))
        // Server types are expected in the order first seen (1 Standard from the default, then 2
        // Streaming), with 0 "All" appended last.
        assertEquals(listOf(1 to "Standard", 2 to "Streaming", 0 to "All"), viewModel.serversTypes)
        assertEquals("Germany" to "", prefs.country to prefs.ip)

        viewModel.serverTypeSelected(2)
        val streaming = viewModel.uiState.value as MainUiStat.Servers
        assertEquals(listOf("Germany" to listOf("Frankfurt")), names(streaming.countries))
        viewModel.serverTypeSelected(9)
        // An unknown type (9) must leave the very same state object in place, not an equal copy.
        assertSame(streaming, viewModel.uiState.value)
        viewModel.serverTypeSelected(0)
        assertEquals(2, (viewModel.uiState.value as MainUiStat.Servers).countries.size)

        // a retry after success loads nothing again: countries and ad units are kept
        viewModel.retry()
        Host.waitFor("retry") { viewModel.uiState.value == MainUiStat.LoadDataCompleted }
        // Across the first load and the retry, the backend saw one countries request and one ads
        // request in total.
        assertEquals(listOf("geo-countries", "ads"), backend.paths())
    }

    @Test fun aFailedLoadEndsInError() {
        backend.answers["geo-countries"] = Backend.json("""{"status":"error","message":"Down for maintenance","countries":null}""")
        assertEquals(MainUiStat.Error, load().uiState.value)
        assertEquals("Down for maintenance", ShadowToast.getTextOfLatestToast())
        Host.stop()
        backend.answers["geo-countries"] = Backend.json("{}", 500)
        assertEquals(MainUiStat.Error, load().uiState.value)
        Host.stop()
        backend.answers["geo-countries"] = Backend.json(Backend.COUNTRIES)
        // With countries answering but ads failing, the load still ends in Error, so the ads
        // request is part of a successful load.
        backend.answers["ads"] = Backend.json("{}", 500)
        assertEquals(MainUiStat.Error, load().uiState.value)
    }

    @Test fun locationsSurviveAParcel() {
        val country = Country(CountryFlag("http://127.0.0.1:9/de.png"), "Germany", listOf(
            Server("Berlin", IpPort("127.0.1.2", "1194"), null, 1, "Standard"),
            Server("Frankfurt", IpPort("127.0.1.3", "443"), "scramble obfuscate k", 2, "Streaming"),
        ))
        // The cases cover a flag given by URL and a flag given by resource. They also cover a
        // server with a null config string next to one with a value, so both branches of the
        // parcel code run.
        val withRes = country.copy(flag = CountryFlag(flagRes = R.drawable.ic_intro_1))
        for (original in listOf(country, withRes)) {
            val parcel = Parcel.obtain()
            original.writeToParcel(parcel, 0)
            // The position is rewound to 0 before reading. Otherwise reading would start after the
            // written data.
            parcel.setDataPosition(0)
            assertEquals(original, Country.CREATOR.createFromParcel(parcel))
        }
    }
}
