/*
 * Checks the main VPN screen end to end under Robolectric: the terms dialog, the status text and
 * ring for both the OpenVPN status and the IKEv2 state service, and choosing a country or city
 * from the backend's list. It also checks the profile the connect button builds, the account and
 * ad counters, disconnecting, the drawer, and the split-tunnelling app list. openMain waits for
 * the view model to finish loading before it launches, so the country data is in place. connect
 * and grant answer the VPN permission request and then run the started OpenVPN service through
 * Host.runServices. Most state changes are fed straight into VpnStatus or the IKEv2 service and
 * followed by idling the main looper.
 */
package de.blinkt.openvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.mikhaylov.circularprogressbar.CircularProgressBar
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.activities.Settings_Allowed_Apps
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.fragments.DialogAboutUs
import de.blinkt.openvpn.fragments.DialogForceRegister
import de.blinkt.openvpn.fragments.FreyaContainerFragment
import de.blinkt.openvpn.fragments.MainFreyaFragment
import de.blinkt.openvpn.fragments.SelectCityDialog
import de.blinkt.openvpn.fragments.SelectCountryDialog
import de.blinkt.openvpn.viewmodel.MainViewModel
import kotlinx.android.synthetic.main.fragment_main_freya.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : HostedTest() {

    /** The main screen as the splash leaves it: data loaded, intro done, terms as given. */
    private fun openMain(tos: Boolean = true): Pair<MainActivity, MainFreyaFragment> {
        // The view model comes from Koin, which Host.start set up with the app's module. Waiting
        // for LoadDataCompleted makes sure the country answer has been loaded before the screen
        // reads it.
        val viewModel = KoinContextHandler.get().get<MainViewModel>()
        Host.waitFor("data") { viewModel.uiState.value == MainViewModel.MainUiStat.LoadDataCompleted }
        // Marking the intro as shown makes MainActivity put the container in place at once instead
        // of the intro.
        prefs.setIntroShown()
        prefs.tos = tos
        val main = Host.launch(MainActivity::class.java)
        Host.idle()
        // The activity's only fragment must be the container and its only child the main fragment;
        // single() fails if either holds more.
        val container = main.supportFragmentManager.fragments.single() as FreyaContainerFragment
        return main to container.childFragmentManager.fragments.single() as MainFreyaFragment
    }

    /** Connect, and the person grants the VPN permission when Android asks for it. */
    private fun connect(main: MainActivity, fragment: MainFreyaFragment) {
        fragment.vgConnect.performClick()
        grant(main)
    }

    /** Connect while up opens the disconnect screen, and the person says yes. */
    private fun disconnect(main: MainActivity, fragment: MainFreyaFragment) {
        fragment.vgConnect.performClick()
        // While connected, the button starts the disconnect activity instead of stopping the
        // tunnel. The test launches that activity with the same intent and answers its dialog.
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(DisconnectVPN::class.java.name, ask.component!!.className)
        Host.launch(DisconnectVPN::class.java, ask)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the services delivers the stop request, which destroys the OpenVPN service.
        Host.runServices()
    }

    private fun grant(main: MainActivity) {
        Host.idle()
        // The permission request shows up as an activity started for a result. If none is pending,
        // the answer is skipped and only the services run.
        shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null) }
        Host.runServices()
    }

    /**
     * Idling after each update lets listeners that post to the main thread update the views before
     * the test asserts.
     */
    private fun state(name: String, level: ConnectionStatus) = VpnStatus.updateStateString(name, "", 0, level).also { Host.idle() }

    /**
     * Uses startsWith because a row label can carry a suffix, as in "United Kingdom (Tor)".
     */
    private fun List<View>.named(name: String) = single { it.findViewById<TextView>(R.id.tvCountry).text.startsWith(name) }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test fun termsDialogOnFirstRunRejectClosesAcceptStays() {
        val (rejected, _) = openMain(tos = false)
        (ShadowDialog.getLatestDialog() as DialogAboutUs).findViewById<View>(R.id.tv_dlg_terms_reject).performClick()
        assertTrue(rejected.isFinishing)
        assertFalse(prefs.tos)

        val (accepted, _) = openMain(tos = false)
        val terms = ShadowDialog.getLatestDialog() as DialogAboutUs
        terms.findViewById<View>(R.id.tv_dlg_terms_accept).performClick()
        assertTrue(prefs.tos && !terms.isShowing && !accepted.isFinishing)
        // Reopened with tos now true, the screen shows no new dialog: the latest dialog is still
        // the accepted one.
        openMain(tos = prefs.tos)
        assertEquals(terms, ShadowDialog.getLatestDialog())
    }

    @Test fun mainScreenShowsTheCountryAndFollowsBothVpnStates() {
        val (_, fragment) = openMain()
        assertEquals("United States", fragment.tvCountry.text)
        val ring = fragment.circularProgressBar as CircularProgressBar
        state("CONNECTING", ConnectionStatus.LEVEL_START)
        assertEquals("Connecting", fragment.tvStatus.text)
        assertTrue(ring.indeterminate)
        state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED)
        // Advancing the clock two seconds lets the delayed view updates run before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Connected" to "Disconnect", fragment.tvStatus.text to fragment.tvAction.text)
        assertEquals(100f, ring.progress)
        assertFalse(ring.indeterminate)
        VpnStatus.updateByteCount(2048, 1024)
        // 2048 and 1024 bytes first appear as totals, "2.0 kB" and "1.0 kB".
        assertEquals("2.0 kB" to "1.0 kB", fragment.tvDown.text to fragment.tvUp.text)
        // the speed timer replaces the totals with the speeds once a second
        Host.waitFor("speeds") { fragment.tvDown.text == "0 KB" && fragment.tvUp.text == "0 KB" }
        state("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Disconnected" to "Connect", fragment.tvStatus.text to fragment.tvAction.text)
        assertEquals(0f, ring.progress)

        // A change in the IKEv2 service's state drives the same status text without going through
        // VpnStatus.
        Host.ikev2.setState(VpnStateService.State.CONNECTED)
        assertEquals("Connected", fragment.tvStatus.text)
        Host.ikev2.setState(VpnStateService.State.DISABLED)
        assertEquals("Disconnected", fragment.tvStatus.text)
    }

    @Test fun choosingACountryOrACityStoresAndShowsIt() {
        val (_, fragment) = openMain()
        fragment.vgSelectCountry.performClick()
        Host.idle()
        val dialogs = fragment.parentFragmentManager
        val countries = dialogs.fragments.filterIsInstance<SelectCountryDialog>().single()
        Host.rows(countries.requireView().findViewById(R.id.rcvCountry)).named("United Kingdom").performClick()
        Host.idle()
        assertEquals(listOf("United Kingdom", "127.0.1.4", "443", ""), listOf(prefs.country, prefs.ip, prefs.port, prefs.obfuscateString))
        // The flag URL is stored exactly as the server gave it, space included.
        assertEquals("http://127.0.0.1:9/United Kingdom.png", prefs.flagUrl)
        assertEquals("United Kingdom", fragment.tvCountry.text)
        assertTrue(dialogs.fragments.none { it is SelectCountryDialog })

        fragment.vgSelectCountry.performClick()
        Host.idle()
        val again = dialogs.fragments.filterIsInstance<SelectCountryDialog>().single()
        // Germany has two servers, so tapping it opens the city list instead of storing a server.
        Host.rows(again.requireView().findViewById(R.id.rcvCountry)).named("Germany").performClick()
        Host.idle()
        val cities = dialogs.fragments.filterIsInstance<SelectCityDialog>().single()
        val cityRows = Host.rows(cities.requireView().findViewById(R.id.rcvCity))
        assertEquals(listOf("Berlin", "Frankfurt"), cityRows.map { text(it, R.id.tvServer) })
        // Index 1 is Frankfurt, the server with port 1195, which is how its choice shows in the
        // stored port.
        cityRows[1].performClick()
        Host.idle()
        assertEquals(listOf("Germany", "127.0.1.3", "1195"), listOf(prefs.country, prefs.ip, prefs.port))
        assertEquals("Germany", fragment.tvCountry.text)
        assertTrue(dialogs.fragments.none { it is SelectCountryDialog || it is SelectCityDialog })

        // reopened, the list opens no city list until a country with several cities is tapped in it
        fragment.vgSelectCountry.performClick()
        Host.idle()
        assertTrue(dialogs.fragments.none { it is SelectCityDialog })
        val third = dialogs.fragments.filterIsInstance<SelectCountryDialog>().single()
        Host.rows(third.requireView().findViewById(R.id.rcvCountry)).named("Germany").performClick()
        Host.idle()
        // Exactly one city list opens, so tapping Germany again does not stack a second one.
        assertEquals(1, dialogs.fragments.filterIsInstance<SelectCityDialog>().size)
    }

    @Test fun countryRowsFollowTheirRulesAndTheTypeFilter() {
        val (_, fragment) = openMain()
        fragment.vgSelectCountry.performClick()
        Host.idle()
        val dialog = fragment.parentFragmentManager.fragments.filterIsInstance<SelectCountryDialog>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rcvCountry)
        val rows = Host.rows(list)
        // The United Kingdom row gets a "(Tor)" suffix. A country with several servers shows their
        // count, and a country with one server shows its city.
        assertEquals("United Kingdom (Tor)", text(rows.named("United Kingdom"), R.id.tvCountry))
        assertEquals("2 Cities Available", text(rows.named("Germany"), R.id.tvLocation))
        assertEquals("New York", text(rows.named("United States"), R.id.tvLocation))
        fun highlighted(row: View) = (row.findViewById<View>(R.id.viewSelected).background as GradientDrawable).color != null
        // Only the row of the current country, United States, has a colour set on its selection
        // background.
        assertEquals(listOf(true, false), listOf(highlighted(rows.named("United States")), highlighted(rows.named("Germany"))))

        val types = Host.rows(dialog.requireView().findViewById(R.id.rcvServerType))
        // The server types appear in the backend's order, with "All" added last.
        assertEquals(listOf("Standard", "Streaming", "All"), types.map { text(it, R.id.tvServerType) })
        types[1].performClick()
        Host.idle()
        val streaming = Host.rows(list)
        // The Streaming filter keeps only Germany and Netherlands. Germany's location now shows
        // just Frankfurt, because Berlin is a Standard server.
        assertEquals(listOf("Germany", "Netherlands"), streaming.map { text(it, R.id.tvCountry) })
        assertEquals("Frankfurt", text(streaming[0], R.id.tvLocation))
    }

    @Test fun connectStartsTheEngineWithTheStoredServerCredentialsAndCertificate() {
        // Collects every state name that VpnStatus reports, so the order of states during a
        // connect can be checked.
        val states = mutableListOf<String>()
        val listener = object : VpnStatus.StateListener {
            override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) { states += state!! }
            override fun setConnectedVPN(uuid: String?) {}
        }
        VpnStatus.addStateListener(listener)
        prefs.username = "user@example.org"
        prefs.password = "secret"
        val (main, fragment) = openMain()
        fragment.vgConnect.performClick()
        // Before the permission is granted, the only state reported is the permission request.
        assertEquals(listOf("USER_VPN_PERMISSION"), states)
        grant(main)
        // The listener is registered through VpnStatus's static method, so it is removed here to
        // keep it out of later tests.
        VpnStatus.removeStateListener(listener)
        assertEquals(listOf("USER_VPN_PERMISSION", "CONNECTING", "CONNECTED"), states)
        assertEquals("Connected", fragment.tvStatus.text)
        val profile = ProfileManager.getLastConnectedVpn()
        // The profile takes its ip and port from the default US server, its credentials from the
        // preferences, and the country as its name.
        assertEquals(listOf("127.0.1.1", "1194", "user@example.org", "secret", "United States"),
            listOf(profile.mConnections[0].mServerName, profile.mConnections[0].mServerPort, profile.mUsername, profile.mPassword, profile.mServerName))
        assertTrue("proto udp" in profile.mCustomConfigOptions)
        // After connecting, the certificate store used by IKEv2 must list a CA certificate with
        // this subject.
        assertTrue(TrustedCertificateManager.getInstance().allCACertificates.values.any { it.subjectX500Principal.name == "CN=Placeholder VPN CA" })
    }

    @Test fun obfuscatedServerUsesItsTemplateAndOption() {
        prefs.country = "Netherlands"
        prefs.ip = "127.0.1.5"
        prefs.port = "443"
        prefs.obfuscateString = "scramble obfuscate k"
        val (main, fragment) = openMain()
        connect(main, fragment)
        val options = ProfileManager.getLastConnectedVpn().mCustomConfigOptions
        assertTrue(options, "proto tcp" in options && options.endsWith("\nscramble obfuscate k"))
    }

    @Test fun engineWithoutAUsableServerEndsDisconnected() {
        prefs.country = "Germany"
        // A port that is not a number leaves no usable server, and the screen must end up
        // disconnected.
        prefs.port = "not-a-port"
        val (main, fragment) = openMain()
        connect(main, fragment)
        assertFalse(VpnStatus.isVPNActive())
        assertEquals("Disconnected", fragment.tvStatus.text)
    }

    @Test fun connectPromptsForAnAccountAndShowsAdsByTheCounters() {
        // Both counters sit exactly at their limits, so this first connect triggers neither prompt
        // and raises them to 16 and 4.
        prefs.connectedTimesWithoutLogin = 15
        prefs.connectedTimesWithoutAd = 3
        val (main, fragment) = openMain()
        val dialogs = ShadowDialog.getShownDialogs().size
        connect(main, fragment)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(16 to 4, prefs.connectedTimesWithoutLogin to prefs.connectedTimesWithoutAd)
        state("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)

        // more than 15 without an account: the register prompt, whose "not now" connects
        fragment.vgConnect.performClick()
        Host.idle()
        val prompt = ShadowDialog.getLatestDialog() as DialogForceRegister
        // Showing the prompt resets the login counter to 0. "Not now" then connects, which brings
        // it to 1 and the ad counter to 5.
        assertEquals(0, prefs.connectedTimesWithoutLogin)
        assertTrue(prompt.findViewById<android.widget.FrameLayout>(R.id.vgAdView).getChildAt(0) is AdView)
        prompt.findViewById<View>(R.id.tv_dlg_not_now).performClick()
        grant(main)
        assertEquals(1 to 5, prefs.connectedTimesWithoutLogin to prefs.connectedTimesWithoutAd)
        state("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)

        // more than 3 without an ad: the rewarded ad, which no server fills, so it connects
        connect(main, fragment)
        grant(main)
        assertEquals("Connected", fragment.tvStatus.text)
        // The ad path resets the ad counter and the connect counts it up to 1, while the login
        // counter goes from 1 to 2.
        assertEquals(2 to 1, prefs.connectedTimesWithoutLogin to prefs.connectedTimesWithoutAd)
        // disconnected at once, it stays down: the 10 s fallback does not connect a second time
        disconnect(main, fragment)
        // Eleven seconds passes the 10 s fallback. grant would then answer any new permission
        // request that the fallback made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        grant(main)
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(2 to 1, prefs.connectedTimesWithoutLogin to prefs.connectedTimesWithoutAd)

        // a tunnel that the button did not start counts for ads only
        val (_, other) = openMain()
        state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED)
        assertFalse(other.isOnConnectButtonClicked)
        // A tunnel the button did not start leaves the login counter at 2 while the ad counter
        // still rises.
        assertEquals(2 to 3, prefs.connectedTimesWithoutLogin to prefs.connectedTimesWithoutAd)
    }

    @Test fun choosingAnotherCountryWhileConnectedReconnects() {
        val (main, fragment) = openMain()
        connect(main, fragment)
        fragment.vgSelectCountry.performClick()
        Host.idle()
        val dialog = fragment.parentFragmentManager.fragments.filterIsInstance<SelectCountryDialog>().single()
        Host.rows(dialog.requireView().findViewById(R.id.rcvCountry)).named("United Kingdom").performClick()
        // grant answers any permission request and runs the restarted service, so the last
        // connected profile must be the new country's.
        grant(main)
        val profile = ProfileManager.getLastConnectedVpn()
        assertEquals("United Kingdom" to "127.0.1.4", profile.mServerName to profile.mConnections[0].mServerName)
        assertEquals("Connected", fragment.tvStatus.text)
    }

    @Test fun connectWhileUpDisconnectsEitherTunnel() {
        val (main, fragment) = openMain()
        connect(main, fragment)
        disconnect(main, fragment)
        assertFalse(VpnStatus.isVPNActive())
        assertEquals("Disconnected", fragment.tvStatus.text)

        Host.ikev2.setState(VpnStateService.State.CONNECTED)
        fragment.vgConnect.performClick()
        // With only the IKEv2 tunnel up, the button starts the strongSwan control activity with
        // its DISCONNECT action instead of DisconnectVPN.
        val control = shadowOf(main).nextStartedActivity
        assertEquals(VpnProfileControlActivity.DISCONNECT, control.action)
        Host.launch(VpnProfileControlActivity::class.java, control)
        Host.idle()
        assertEquals(VpnStateService.State.DISABLED, Host.ikev2.state)
        assertEquals("Disconnected", fragment.tvStatus.text)
    }

    @Test fun drawerOpensItsDialogsAndScreensAndLogsInAndOut() {
        val (main, fragment) = openMain()
        val banner = fragment.vgAdView.getChildAt(0) as AdView
        // The banner's unit id "b" comes from the "Home-Banner" entry of the backend's ads answer.
        assertEquals("b", banner.adUnitId)
        fragment.ivBurger.performClick()
        fragment.vgPrivacy.performClick()
        assertTrue((ShadowDialog.getLatestDialog() as DialogAboutUs).mode == DialogAboutUs.Mode.TERMS)
        fragment.vgSplitTunneling.performClick()
        assertEquals(Settings_Allowed_Apps::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        fragment.vgHelp.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        assertEquals(View.VISIBLE to View.GONE, fragment.vgLogin.visibility to fragment.vgLogout.visibility)
        fragment.vgLogin.performClick()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        prefs.token = "t"
        prefs.email = "user@example.org"
        // Storing a token and then delivering RESULT_OK makes the drawer show the email and swap
        // the login entry for logout.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null)
        assertEquals("user@example.org", fragment.tvEmail.text)
        assertEquals(View.GONE to View.VISIBLE, fragment.vgLogin.visibility to fragment.vgLogout.visibility)

        state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED)
        fragment.vgLogout.performClick()
        // While connected, logout opens the disconnect screen first and keeps the token.
        assertEquals(DisconnectVPN::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("t", prefs.token)
        state("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
        fragment.vgLogout.performClick()
        // Once disconnected, logout empties the token and the login entry comes back.
        assertEquals("", prefs.token)
        assertEquals(View.VISIBLE, fragment.vgLogin.visibility)
    }

    @Test fun splitTunnellingListsSearchesAndStoresAllowedApps() {
        for ((pkg, label) in listOf("org.example.mail" to "Mail", "org.example.maps" to "Maps")) {
            // Two packages with fixed labels are registered in Robolectric's package manager, so
            // the list holds known entries.
            shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        val screen = Host.launch(Settings_Allowed_Apps::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.app_recycler_view)
        // The apps load off the main thread, so the test waits until the list is visible and holds
        // at least these two.
        Host.waitFor("apps") { list.visibility == View.VISIBLE && list.adapter!!.itemCount >= 2 }
        // The search ignores case, so "mail" leaves only the Mail row.
        screen.findViewById<TextView>(R.id.etSearch).text = "mail"
        val rows = Host.rows(list)
        assertEquals(listOf("Mail"), rows.map { text(it, R.id.app_name) })
        rows[0].findViewById<CheckBox>(R.id.app_selected).performClick()
        assertEquals(setOf("org.example.mail"), prefs.allowedApps)

        val (main, fragment) = openMain()
        connect(main, fragment)
        // The connected profile must carry the ticked app, which shows that the choice reaches the
        // engine.
        assertEquals(setOf("org.example.mail"), ProfileManager.getLastConnectedVpn().mAllowedAppsVpn)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
