/*
 * Runs the main VPN screen: the chosen server country, a connect button with a circular progress
 * ring, traffic figures, a side drawer and ad slots. It starts OpenVPN tunnels through VpnStatus
 * and VPNLaunchHelper and follows IKEv2 tunnels through the bound strongSwan VpnStateService. Both
 * state feeds, updateState for OpenVPN strings and stateChanged for the service, end in the same
 * three setup methods that redraw the UI. A connect tap is first gated by counters kept in
 * SharedPrefHelper (a register dialog, a rewarded ad). Then launchVPN builds a profile from an
 * asset template plus the stored server, gets VPN consent and starts OpenVPN from
 * onActivityResult. The service binding lives from onCreate to onDestroy, while listener
 * registration follows onStart/onStop and onResume/onPause.
 */
package de.blinkt.openvpn.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import coil.load

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import de.blinkt.openvpn.R
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.activities.Settings_Allowed_Apps
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.viewmodel.IpPort
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.viewmodel.SelectedServer

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.HashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.fragment_main_freya.*

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.strongswan.android.logic.LoadCertificatesTask
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity

/**
 * Listens to three sources: OpenVPN state strings (updateState), strongSwan service state
 * (stateChanged) and OpenVPN byte totals (updateByteCount); setConnectedVPN is left empty.
 */
class MainFreyaFragment : Fragment(), VpnStatus.StateListener, VpnStateService.VpnStateListener, VpnStatus.ByteCountListener{

    /**
     * Koin's getSharedViewModel scopes the model to the host activity, so selections posted there
     * reach onServerSelected here. NONE means the lazy init takes no lock; every use here is in
     * lifecycle callbacks, click handlers or runOnUiThread blocks.
     */
    private val viewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<MainViewModel>()
    }
    /**
     * Request code for the system VPN consent activity; launchVPN also passes it straight to
     * onActivityResult when consent is already held, so both paths start OpenVPN the same way.
     */
    private val START_VPN_PROFILE = 70
    /**
     * Profile that onActivityResult starts; rebuilt by every launchVPN call, or fetched from
     * ProfileManager in onActivityCreated when OpenVPN is already running.
     */
    private var mSelectedProfile: VpnProfile? = null
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every reader uses safe
     * calls or a local null check.
     */
    internal var mService: VpnStateService? = null
    /**
     * True between onStart and onStop; tells a late service connection whether to register the
     * listener at once.
     */
    private var mVisible = false
    /**
     * Set whenever a command run by executeSUcmd exits with 0, including the insmod one; launchVPN
     * then skips the /dev/tun chown for the rest of this instance.
     */
    private var mCmfixed = false
    internal var isOnConnectButtonClicked = false
    /**
     * Keeps setupConnectingMode from switching the ring to indeterminate on every repeated
     * connecting update; the connect and disconnect modes reset it.
     */
    private var isConnecting = false
    /**
     * startSpeedTimer replaces this rather than reusing it, because a cancelled java.util.Timer
     * throws on any later schedule call.
     */
    private var speedTimer = Timer()
    /**
     * Whichever of binding completion and onStart comes second registers the listener and calls
     * stateChanged, so the UI catches up with the IKEv2 state in either order.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The LocalBinder cast only works because the service runs in this app's process and
            // hands back its local binder.
            mService = (service as VpnStateService.LocalBinder).service
            if (mVisible) {
                mService?.registerListener(this@MainFreyaFragment)
                stateChanged()
            }
        }
    }

    companion object {
        fun getInstance(): MainFreyaFragment {
            return MainFreyaFragment()
        }
    }

    interface UserStateChangeListener {
        fun onUserStateChanged(isLoggedIn: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy, and listener hookup waits for onServiceConnected.
        requireContext().bindService(Intent(requireContext(), VpnStateService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_freya, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Recreating the fragment while OpenVPN runs rebuilds mSelectedProfile from the stored
        // server; null ip, port and obfs become empty strings before IpPort is built.
        if (isOvpnActive()) {
            val username = SharedPrefHelper.getInstance(requireContext()).username
            val password = SharedPrefHelper.getInstance(requireContext()).password
            val country = SharedPrefHelper.getInstance(requireContext()).country
            val ip = SharedPrefHelper.getInstance(requireContext()).ip?:""
            val port = SharedPrefHelper.getInstance(requireContext()).port?:""
            val obfs = SharedPrefHelper.getInstance(requireContext()).obfuscateString?:""
            val apps = SharedPrefHelper.getInstance(requireContext()).allowedApps
            mSelectedProfile = ProfileManager.get(requireContext(), username, password, country, IpPort(ip, port), obfs, apps)
        }
        // Either tunnel type already up switches the UI straight to connected, which also starts
        // the speed timer.
        if (hasActiveVpn()) {
            setupConnectMode()
        }
        // The certificate loading task runs on the shared AsyncTask thread pool, so its work does
        // not block this callback.
        LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Shows the stored country and its flag
        fun updateCountry() {
            val country = SharedPrefHelper.getInstance(requireContext()).country
            if (!country.isNullOrEmpty()) {
                tvCountry.text = country
                val flagUrl = SharedPrefHelper.getInstance(requireContext()).flagUrl
                val flagRes = SharedPrefHelper.getInstance(requireContext()).flagRes
                // A remote flag URL wins over a bundled drawable; a stored flagRes of -1 is
                // treated as having no drawable, leaving the image as it is.
                if (!flagUrl.isNullOrEmpty()) {
                    ivCountry.load(flagUrl)
                } else if (flagRes != -1) {
                    ivCountry.load(flagRes)
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
        // Until tos is stored as true, the terms dialog opens each time this view is created;
        // rejecting finishes the whole activity.
        if (!SharedPrefHelper.getInstance(requireContext()).tos){
            val terms = DialogAboutUs(requireContext(), DialogAboutUs.Mode.TERMS)
            terms.listener = object : DialogAboutUs.DialogClickListener{
                override fun onAcceptClicked() {
                    SharedPrefHelper.getInstance(requireContext()).tos = true
                }

                override fun onRejectClicked() {
                    requireActivity().finish()
                }
            }
            terms.show()
        }
        updateCountry();
        // LiveData hands its latest value to each new observer, so a recreated view runs
        // serverSelected again with the last pick and rewrites the stored server.
        viewModel.onServerSelected.observe(viewLifecycleOwner, Observer { serverSelected(it) })
        updateCountry()
        vgSelectCountry.setOnClickListener {
            SelectCountryDialog.getInstance().show(parentFragmentManager, "")
        }
        // Priority order: an active OpenVPN tunnel is stopped via the DisconnectVPN activity; a
        // connected or connecting IKEv2 tunnel is stopped by starting VpnProfileControlActivity
        // with the strongSwan disconnect action; otherwise a connect starts.
        vgConnect.setOnClickListener {
            val service = mService
            val state = service?.getState()
            // Only stop if it's connected/connecting
            if (VpnStatus.isVPNActive() ) {
                startActivity(Intent(requireContext(), DisconnectVPN::class.java))
            } else if (state == VpnStateService.State.CONNECTED || state == VpnStateService.State.CONNECTING) {
                val vpnService = Intent(requireContext(), VpnProfileControlActivity::class.java)
                vpnService.action = "org.strongswan.android.action.DISCONNECT"
                startActivity(vpnService)
            } else {
                // updateState counts the next connection without login only after this flag is set,
                // and clears it, so tunnels started elsewhere do not raise that counter.
                isOnConnectButtonClicked = true
                val preferences = SharedPrefHelper.getInstance(requireContext())
                val connectedWithoutLogin = preferences.connectedTimesWithoutLogin
                val connectedWithoutAd = preferences.connectedTimesWithoutAd

                // The register check wins over the ad check. Example: a guest at
                // connectedTimesWithoutLogin 16 sees the dialog and the counter goes to 0, so it
                // reappears only after 16 more counted connects; "Not now" still launches.
                // Otherwise connectedTimesWithoutAd of 4 or more goes through showFullScreenAd.
                if (!viewModel.hasUser() && connectedWithoutLogin > 15){
                    preferences.connectedTimesWithoutLogin = 0
                    // Passes the key of the RegBox ad unit, or null when no unit by that name was
                    // loaded.
                    val dialogForceRegister = DialogForceRegister(requireContext(), viewModel.loadedAdUnits.firstOrNull { it.name == "RegBox" }?.key)
                    dialogForceRegister.clickListener = object : DialogForceRegister.DialogClickListener
                    {
                        override fun onNotNowClicked() {
                            launchVPN()
                        }
                    }
                    dialogForceRegister.show()
                }else if (connectedWithoutAd > 3){
                    showFullScreenAd()
                }else{
                    launchVPN()
                }
            }
        }
        ivBurger.setOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }
        ivClose.setOnClickListener {
            closeDrawer()
        }
        vgPrivacy.setOnClickListener {
            DialogAboutUs(requireContext(), DialogAboutUs.Mode.TERMS).show()
            closeDrawer()
        }
        vgTOS.setOnClickListener {
            DialogAboutUs(requireContext(), DialogAboutUs.Mode.TERMS).show()
            closeDrawer()
        }
        vgSplitTunneling.setOnClickListener {
            val intent = Intent(requireContext(), Settings_Allowed_Apps::class.java)

            startActivity(intent)
            closeDrawer()
        }
        vgHelp.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acmetunnel.example/help"))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(browserIntent);
            closeDrawer()
        }
        // Logout is refused while OpenVPN is up: the DisconnectVPN activity opens instead and the
        // user stays logged in.
        vgLogout.setOnClickListener {
            if (VpnStatus.isVPNActive() ) {
                startActivity(Intent(requireContext(), DisconnectVPN::class.java))
            } else {
                viewModel.logout()
                checkUser()
                closeDrawer()
            }
        }
        vgLogin.setOnClickListener {
            // The result comes back through onActivityResult, whose checkUser call refreshes the
            // drawer header after a login.
            startActivityForResult(LoginActivity.createIntent(requireContext()), LoginActivity.REQUEST_CODE)
            closeDrawer()
        }
        checkUser()
        // A banner is built only when a Home-Banner unit with a non-null key was loaded; its
        // listener only logs, so a failed load leaves an empty AdView in vgAdView.
        val adUnit = viewModel.loadedAdUnits.firstOrNull { it.name == "Home-Banner"}

        adUnit?.let {
            it.key?.let { key ->
              val banner = AdView(requireContext())
                banner.adListener = object : AdListener(){
                    override fun onAdLoaded() {
                        Log.d("admob", "onAdLoaded")
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("admob", adError.message)
                    }

                    override fun onAdOpened() {
                        Log.d("admob", "onAdOpened")
                    }

                    override fun onAdClicked() {
                        Log.d("admob", "onAdClicked")
                    }

                    override fun onAdClosed() {
                        Log.d("admob", "onAdClosed")

                    }
                }
                banner.adUnitId = key
                banner.adSize = AdSize.BANNER
               vgAdView.addView(banner)

                val adRequest = AdRequest.Builder().build()
                banner.loadAd(adRequest)

            }
        }
    }

    /**
     * Holds a loaded rewarded ad between its load and its show; cleared when shown or when loading
     * fails.
     */
    internal var mRewardedAd: RewardedAd? = null
    internal fun showFullScreenAd(){
        var adLoaded = false
        var adPaused = false
        // Every path out of the ad flow goes through connect(). It launches only on its first
        // call, so the 10 s fallback, the show, reward and dismiss callbacks or a late answer do
        // not launch the VPN again. It resets the without-ad counter to 0 before launching, so the
        // ad is skipped until updateState has counted four more CONNECTED states.
        var connected = false
        val connect:()-> Unit = {
            if (!connected) {
                connected = true
                SharedPrefHelper.getInstance(requireContext()).connectedTimesWithoutAd = 0
                launchVPN()
            }
        }
        // Fallback if neither a rewarded ad nor a failure answers within 10000 ms (10 s): adPaused
        // is set and the VPN is launched without an ad. A later onAdLoaded sees adPaused and
        // returns without showing.
        Handler(Looper.getMainLooper()).postDelayed({if (!adLoaded) {
            adPaused = true
            connect()
        }}, 10000)
        // Without a Rewards unit or key, the elvis branch calls connect at once; the 10 s fallback
        // still fires later, but its connect call then does nothing.
        val rewards = viewModel.loadedAdUnits.firstOrNull { it.name == "Rewards" }
        rewards?.key?.let {
            // The ring spins while the ad loads; setupConnectMode and setupDisconnectMode turn the
            // indeterminate mode off again.
            circularProgressBar.setIndeterminateMode(true)

            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(requireActivity(), it,adRequest, object :
                RewardedAdLoadCallback(){
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    connect()
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mRewardedAd = rewardedAd;
                    mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback(){
                        override fun onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            connect()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when ad fails to show.
                            connect()
                        }
                        override fun onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            // Set the ad reference to null so you don't show the ad a second time.
                            mRewardedAd = null
                            connect()
                        }
                    }
                    if (mRewardedAd != null) {
                        adLoaded = true
                        if (adPaused){
                            return
                        }
                        // Show, reward and dismiss callbacks all call connect, and only the first
                        // counts, so the VPN starts as soon as the ad appears on screen, not after
                        // the reward or dismissal.
                        mRewardedAd?.show(requireActivity(), object : OnUserEarnedRewardListener {
                            override fun onUserEarnedReward(item: RewardItem) {
                                connect()
                            }
                        })

                    }else{
                        connect()
                    }
                }
            })
        }?: connect()

    }

    private fun closeDrawer(){
        drawer.closeDrawer(GravityCompat.START)
    }

    /**
     * Switches the drawer header and the login/logout entries between signed-in user and guest;
     * runs at startup, after logout and after every activity result.
     */
    private fun checkUser() {
        if (viewModel.hasUser()) {
            val user = viewModel.userData
            tvEmail.text = user.email
            vgLogout.visibility = View.VISIBLE
            vgLogin.visibility = View.GONE
        } else {
            tvEmail.text = "AcmeTunnel"
            vgLogout.visibility = View.GONE
            vgLogin.visibility = View.VISIBLE
        }
    }

    /**
     * Paired with onStop so strongSwan updates arrive only while visible; stateChanged catches up
     * on anything missed while stopped.
     */
    override fun onStart() {
        super.onStart()
        mVisible = true
        val service = mService
        if (service != null) {
            service.registerListener(this)
            stateChanged()
        }
    }

    override fun onStop() {
        super.onStop()
        mVisible = false
        val service = mService
        if (service != null) {
            service.unregisterListener(this)
        }
    }

    /**
     * The byte-count listener added in each onResume is removed only here, while the state
     * listener comes off in onPause.
     */
    override fun onDestroy() {
        VpnStatus.removeByteCountListener(this)
        super.onDestroy()
        // Unbinds whether or not the service has connected yet, or has since disconnected, so the
        // binding made in onCreate never outlives the fragment.
        requireContext().unbindService(mServiceConnection)
    }

    override fun onResume() {
        super.onResume()
        VpnStatus.addByteCountListener(this);
        VpnStatus.addStateListener(this);
        // The speed timer restarts only when a tunnel is up; once none is, its task cancels
        // itself.
        if (isOvpnActive() || isIkev2Active()) {
            startSpeedTimer()
        }
    }

    override fun onPause() {
        super.onPause()
        VpnStatus.removeStateListener(this);
    }

    private fun setupDisconnectMode() {
        // Ignored while either tunnel still counts as active, so a NOPROCESS from OpenVPN leaves
        // the UI of a running IKEv2 tunnel alone, and DISABLED from strongSwan leaves a running
        // OpenVPN tunnel's UI alone.
        if (hasActiveVpn()){
            return
        }
        circularProgressBar.setIndeterminateMode(false)
        circularProgressBar.setProgressWithAnimation(0F, 1000L) // =1s
            tvStatus.text = "Disconnected"
            tvAction.text = "Connect"
            tvUp.text = "0 KB"
            tvDown.text = "0 KB"
            isConnecting = false
    }

    private fun setupConnectMode() {
        // Each call restarts the speed timer; updateState calls this for every CONNECTED it
        // receives.
        startSpeedTimer()
        circularProgressBar.setIndeterminateMode(false)
        circularProgressBar.setProgressWithAnimation(100F, 1000L) // =1s
        tvAction.text = "Disconnect"
            tvStatus.text = "Connected"
            isConnecting = false
    }

    private fun setupConnectingMode() {
        tvStatus.text = "Connecting"
        if (!isConnecting) {
            circularProgressBar.setIndeterminateMode(true)
        }
        isConnecting = true
    }

    private fun isIkev2Active(): Boolean {
        // A null service, not bound yet or disconnected, equals neither state and so counts as
        // inactive.
        val state = mService?.getState()
        return state == VpnStateService.State.CONNECTED || state == VpnStateService.State.CONNECTING
    }

    private fun isOvpnActive(): Boolean {
        return VpnStatus.isVPNActive()
    }

    private fun hasActiveVpn(): Boolean {
        return isIkev2Active() || isOvpnActive()
    }

    override fun setConnectedVPN(uuid: String?) {

    }

    /**
     * The UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
     * VpnStatus calls from. Only CONNECTED and NOPROCESS are told apart; any other string, null or
     * USER_VPN_PERMISSION from launchVPN included, shows connecting.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
        Log.d("stateeeee", state ?: "")

        requireActivity().runOnUiThread {
            when (state) {
                "CONNECTED" -> {
                    val preferences = SharedPrefHelper.getInstance(requireContext())
                    if (isOnConnectButtonClicked){
                        if (!viewModel.hasUser()){
                            preferences.connectedTimesWithoutLogin = preferences.connectedTimesWithoutLogin + 1
                        }
                        isOnConnectButtonClicked = false
                    }
                    // Counts every CONNECTED state, including repeats and tunnels not started by a
                    // tap. Once this passes 3, the next tap on connect goes through the ad.
                    preferences.connectedTimesWithoutAd = preferences.connectedTimesWithoutAd + 1
                    setupConnectMode()
                }
                "NOPROCESS" -> setupDisconnectMode()
                else -> setupConnectingMode()
            }
        }
    }

    override fun stateChanged() {
        val state = mService?.getState()
        // Returns once the fragment is detached, since the setup methods touch views; states other
        // than the four handled leave the UI as it is.
        if (activity == null) {
            return
        }

        when (state) {
            VpnStateService.State.CONNECTING -> setupConnectingMode()
            VpnStateService.State.CONNECTED -> {
                setupConnectMode()
            }
            VpnStateService.State.DISCONNECTING, VpnStateService.State.DISABLED -> {
                setupDisconnectMode()
            }
            else -> {}
        }
    }

    //Speed
    data class SpeedData(val downloadSpeed: String, val uploadSpeed: String)

    /**
     * Shows the cumulative totals inBytes and outBytes, not the per-interval diffs; the speed
     * timer writes per-second figures into the same two views.
     */
    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        this.requireActivity().runOnUiThread {
            requireView().findViewById<AppCompatTextView>(R.id.tvDown)?.setText(
                    OpenVPNService.humanReadableByteCount(inBytes, false, resources))
            requireView().findViewById<AppCompatTextView>(R.id.tvUp)?.setText(
                    OpenVPNService.humanReadableByteCount(outBytes, false, resources))
        }
    }

    /**
     * Blocks its thread for one second between two device-wide TrafficStats readings, so it runs
     * on the timer thread. The figures cover all traffic on the device, not only the tunnel.
     */
    private fun getSpeed(): SpeedData {
        val downloadBytes = TrafficStats.getTotalRxBytes()
        val uploadBytes = TrafficStats.getTotalTxBytes()

        try {
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        val newDownloadBytes = TrafficStats.getTotalRxBytes()
        val newUploadBytes = TrafficStats.getTotalTxBytes()

        val downloadSpeed = getSpeedOutputText(newDownloadBytes - downloadBytes)
        val uploadSpeed = getSpeedOutputText(newUploadBytes - uploadBytes)
        return SpeedData(downloadSpeed, uploadSpeed)
    }
    /**
     * Uses decimal units of 1000, and the result is one string such as "2.5 MB"; Locale.US keeps a
     * dot as the decimal mark.
     */
    private fun getSpeedOutputText(speed: Long): String {
        var speedText: String
        var unit: String
        var speedNumber: Float

        if (speed >= 1000000000) {
            speedNumber = speed.toFloat() / 1000000000
            unit = " GB"
        } else if (speed >= 1000000) {
            speedNumber = speed.toFloat() / 1000000
            unit = " MB"
        } else {
            speedNumber = speed.toFloat() / 1000
            unit = " KB"
        }

        // KB is always whole; MB and GB keep one decimal below 100. For example, 2,500,000 bytes
        // gives "2.5 MB", 150,000,000 gives "150 MB" and 999 gives "0 KB".
        if (unit != " KB" && speedNumber < 100) {
            speedText = String.format(Locale.US, "%.1f", speedNumber)
        } else {
            speedText = speedNumber.toInt().toString()
        }

        speedText += unit

        return speedText
    }

    /**
     * Each second, while a VPN is up, reads the speeds off the main thread and shows them on the UI
     * thread; stops once no VPN is up.
     */
    @SuppressLint("SetTextI18n")
    private fun startSpeedTimer() {
        // Cancelling and replacing first keeps a single task running however often this is called.
        speedTimer.cancel()
        speedTimer = Timer()
        speedTimer.schedule(object : TimerTask() {
            override fun run() {
                // cancel here ends only this TimerTask; the Timer's thread lives on until the next
                // startSpeedTimer cancels the Timer.
                if (!hasActiveVpn()) {
                    cancel()
                    return
                }
                val speed = getSpeed()
                // When the fragment is detached, activity is null and the reading is dropped; the
                // safe calls on tvDown and tvUp cover a view that is already gone.
                activity?.runOnUiThread {
                    tvDown?.text = speed.downloadSpeed
                    tvUp?.text = speed.uploadSpeed
                }
            }
        }, 0, 1000)
    }

    private fun loadVpn(){
    }
    /**
     * START_VPN_PROFILE with RESULT_OK means VPN permission was granted, either through the system
     * dialog or directly from launchVPN. checkUser runs for every result, including the login
     * request LoginActivity.REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == START_VPN_PROFILE && resultCode == Activity.RESULT_OK) {
            ProfileManager.updateLRU(requireContext(), mSelectedProfile)
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, requireContext())
        }
        checkUser()
    }

    /**
     * Builds a fresh profile on every call: it stores the IKEv2 certificate, parses an OpenVPN
     * template asset and then overrides it with the stored country, host, port, allowed apps and
     * credentials. Parse or I/O errors are only printed, and the launch goes on with whatever
     * mSelectedProfile then holds.
     */
    fun launchVPN() {
        addIKEv2CertificateToKeystore()
        val username = SharedPrefHelper.getInstance(requireContext()).username
        val password = SharedPrefHelper.getInstance(requireContext()).password
        val country = SharedPrefHelper.getInstance(requireContext()).country
        val ip = SharedPrefHelper.getInstance(requireContext()).ip
        val port = SharedPrefHelper.getInstance(requireContext()).port
        val obfs = SharedPrefHelper.getInstance(requireContext()).obfuscateString
        val apps = SharedPrefHelper.getInstance(requireContext()).allowedApps
        try {
            val inputStream = if (obfs.isNullOrBlank()) {
                requireActivity().assets.open("vpn/template.ovpn")
            } else {
                requireActivity().assets.open("vpn/template-obfuscate.ovpn")
            }
            val cp = ConfigParser()

            val isr = InputStreamReader(inputStream)
            isr.use { cp.parseConfig(it) }
            // mServerName holds the country so that serverSelected can compare the next pick with
            // the last connected profile's mServerName.
            mSelectedProfile = cp.convertProfile()?.apply {
                this.mServerName = country
            }
            mSelectedProfile?.mName =  country
            // Only connection 0 is retargeted; any further connections in the template keep their
            // own host and port.
            mSelectedProfile?.mConnections?.get(0)?.mServerName =  ip
            mSelectedProfile?.mConnections?.get(0)?.mServerPort =  port
            mSelectedProfile?.mAllowedAppsVpn =HashSet(apps)
            if (!username.isNullOrBlank()) {
                mSelectedProfile?.let { it.mUsername = username }
            }
            if (!password.isNullOrBlank()) {
                mSelectedProfile?.let { it.mPassword = password }
            }
            if (!obfs.isNullOrBlank()) {
                mSelectedProfile?.let { it.mCustomConfigOptions = "${it.mCustomConfigOptions}\n${obfs}" }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ConfigParser.ConfigParseError) {
            e.printStackTrace()
        }

        val intent: Intent? = VpnService.prepare(requireContext()) //Returns an intent if the user still has to allow the VPN connection
        val prefs: SharedPreferences = Preferences.getDefaultSharedPreferences(requireContext())
        // Both flags come from the app's default preferences; each one runs a su command before
        // the consent check is acted on.
        val useCM9Fix = prefs.getBoolean("useCM9Fix", false)
        val loadTunModule = prefs.getBoolean("loadTunModule", false)

        if (loadTunModule)
            executeSUcmd("insmod /system/lib/modules/tun.ko")

        if (useCM9Fix && !mCmfixed)
            executeSUcmd("chown system /dev/tun")

        // A non-null intent means the consent dialog must run and its result returns with
        // START_VPN_PROFILE; a null one means consent is already held, so onActivityResult runs
        // directly with RESULT_OK.
        if (intent != null) {
            // updateState treats this string like any other state that is neither CONNECTED nor
            // NOPROCESS, so the screen shows connecting while the dialog is open.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
            // Start the query
            try {
                startActivityForResult(intent, START_VPN_PROFILE)
            } catch (ane: ActivityNotFoundException) {
                // The system image has no VPN support
                VpnStatus.logError(R.string.no_vpn_support_image)
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        }
    }

    /**
     * Runs the command through su -c and blocks the caller until it exits; exit code 0 sets
     * mCmfixed. A failed start, for example with no su binary, and interrupts are logged to
     * VpnStatus and otherwise ignored.
     */
    private fun executeSUcmd(command: String) {

        val psu: ProcessBuilder
        val process: Process
        try {
            psu = ProcessBuilder("su", "-c", command)
            process = psu.start()

            if (process.waitFor() == 0)
                mCmfixed = true

        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)
        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)
        }

    }

    /**
     * Saves the picked server's flag, country name, obfs string, ip and port for launchVPN and
     * onActivityCreated. serverIndex must lie within the country's servers list, or the indexing
     * throws.
     */
    private fun serverSelected(selectedServer: SelectedServer) {
        tvCountry.text = selectedServer.country.name
        when {
            // With no drawable id the URL is loaded and stored; a null URL is stored as an empty
            // string.
            selectedServer.country.flag.flagRes == null -> {
                ivCountry.load(selectedServer.country.flag.flagUrl)
                SharedPrefHelper.getInstance(requireContext()).setFlag(selectedServer.country.flag.flagUrl ?: "")
            }
            else -> {
                ivCountry.load(selectedServer.country.flag.flagRes!!)
                SharedPrefHelper.getInstance(requireContext()).setFlag(selectedServer.country.flag.flagRes!!)
            }
        }
        SharedPrefHelper.getInstance(requireContext()).country = selectedServer.country.name
        SharedPrefHelper.getInstance(requireContext()).obfuscateString = selectedServer.country.servers[selectedServer.serverIndex].obfs
        SharedPrefHelper.getInstance(requireContext()).ip = selectedServer.country.servers[selectedServer.serverIndex].ipPort.ip
        SharedPrefHelper.getInstance(requireContext()).port = selectedServer.country.servers[selectedServer.serverIndex].ipPort.port

        val lastConnectedVpn = ProfileManager.getLastConnectedVpn()
        if (VpnStatus.isVPNActive() ) {
            // Relaunches only while OpenVPN is up and the country name differs from the last
            // connected profile's mServerName. For example, switching to another country
            // reconnects, while picking another server in the same country waits for the next
            // connect.
            if (selectedServer.country.name != lastConnectedVpn?.mServerName){
                if (mSelectedProfile != null)
                    ProfileManager.getInstance(requireContext()).removeLastConnectedVpn()
                launchVPN()
            }
        }
    }

    private fun setLocation(name: String, @DrawableRes flag: Int) {
        tvCountry.text = name
        ivCountry.setImageResource(flag)
    }

    /**
     * Runs at the start of every launchVPN; when the asset cannot be parsed, nothing is stored and
     * launchVPN carries on.
     */
    private fun addIKEv2CertificateToKeystore() {
        val certificate = parseCertificate()
        if (certificate != null) {
            storeCertificate(certificate)
        }
    }

    /**
     * The store is looked up by the name LocalCertificateStore, and the entry is written with a
     * null alias before the trusted-certificate manager is reset. Any exception, a missing store
     * type included, is printed and gives false, which addIKEv2CertificateToKeystore ignores.
     */
    private fun storeCertificate(cert: X509Certificate): Boolean {
        return try {
            val store = KeyStore.getInstance("LocalCertificateStore")
            store.load(null, null)
            store.setCertificateEntry(null, cert)
            TrustedCertificateManager.getInstance().reset()
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * use closes the asset stream. A malformed certificate or a missing asset gives null, while
     * any other IOException from opening the asset reaches the caller.
     */
    private fun parseCertificate(): X509Certificate? {
        var cert: X509Certificate? = null
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            cert = requireContext().assets.open("vpn/ir-server.crt").use { certificateFactory.generateCertificate(it) } as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return cert
    }
}
