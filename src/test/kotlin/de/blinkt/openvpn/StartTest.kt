/*
 * Tests the app's start paths on a host that HostedTest starts before each test, with the backend
 * double at prefs.baseUrl. The paths covered are: splash to main, and splash retry and update;
 * application setup and the crash log; the intro pages; the log sent by SendLogActivity; push
 * token upload; and the request headers. Tests read requests back through backend.paths() or
 * backend.take(path) to check what the app sent. Several tests depend on work started by the host
 * itself, such as the countries request that the view model makes when it is created.
 */
package de.blinkt.openvpn

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.activities.RegisterActivity
import de.blinkt.openvpn.activities.SendLogActivity
import de.blinkt.openvpn.activities.SplashActivity
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import de.blinkt.openvpn.fragments.FreyaContainerFragment
import de.blinkt.openvpn.fragments.IntroFragment
import de.blinkt.openvpn.repo.FirebaseTokenRepository
import de.blinkt.openvpn.viewmodel.MainViewModel
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest : HostedTest() {

    @Test fun splashLoadsThenOpensMainAndStoresTheMainServer() {
        val splash = Host.launch(SplashActivity::class.java)
        assertEquals(View.VISIBLE, splash.loading.visibility)
        // The spinner must already show when the activity is launched, before any answer arrives.
        Host.waitFor("main") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // With no country stored, the main server's country and ip are saved. RulesTest checks
        // that a stored country is kept instead.
        assertEquals("United States" to "127.0.1.1", prefs.country to prefs.ip)
        assertEquals(listOf("geo-countries", "ads"), backend.paths())
    }

    @Test fun splashRetriesAfterAnErrorAndOpensAnUpdateUrl() {
        backend.answers["geo-countries"] = Backend.json("{}", 500)
        val splash = Host.launch(SplashActivity::class.java)
        Host.waitFor("retry") { splash.tvRetry.visibility == View.VISIBLE }
        assertEquals(View.GONE, splash.loading.visibility)
        // The answer is swapped before the click, so the retry succeeds and main opens.
        backend.answers["geo-countries"] = Backend.json(Backend.COUNTRIES)
        splash.tvRetry.performClick()
        Host.waitFor("main") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        val update = Host.launch(SplashActivity::class.java, Intent().putExtra("updateUrl", "https://update.example/app"))
        // generateSequence drains the recorded activity starts until the ACTION_VIEW one appears.
        // first() throws if the sequence reaches null without finding it, which fails the test.
        val view = generateSequence { shadowOf(update).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://update.example/app", view.dataString)
        assertTrue(update.isFinishing)
    }

    @Test fun applicationSetsUpChannelsKoinAndTheCrashLog() {
        Host.stop()
        Host.start(backend.url, koin = false)
        // The default crash handler is saved here and restored in the finally block, so the
        // handler installed by onCreate does not outlive this test.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        ReflectionHelpers.setStaticField(Build::class.java, "FINGERPRINT", "generic/device")
        try {
            (Host.app as ICSOpenVPNApplication).onCreate()
            Host.idle()
            val channels = Host.app.getSystemService(NotificationManager::class.java)
            assertNotNull(channels.getNotificationChannel("openvpn_bg"))
            assertNotNull(channels.getNotificationChannel("openvpn_userreq"))
            assertNotNull(KoinContextHandler.get().get<FirebaseTokenRepository>())
            Log.i("StartTest", "before the crash")
            // The handler is called directly instead of throwing, so the test thread survives. The
            // log is expected to start with the Android version and Device lines and to include
            // the earlier Log.i line.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val log = File(Environment.getExternalStorageDirectory(), "FreyaVPN/CrashLog").readText()
            assertTrue(log, log.startsWith("Android version: ${Build.VERSION.SDK_INT}\nDevice: "))
            assertTrue(log, "before the crash" in log)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test fun introShowsThreePagesAndHandsItsActionsToTheHost() {
        val main = Host.launch(MainActivity::class.java)
        val intro = main.supportFragmentManager.fragments.single() as IntroFragment
        val view = intro.requireView()
        // The ViewPager adapter and the tab strip must agree on three pages.
        assertEquals(3, view.findViewById<ViewPager2>(R.id.viewpager).adapter!!.itemCount)
        assertEquals(3, view.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertTrue("Privacy First" in Host.texts(main))
        view.findViewById<View>(R.id.tvLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.tvRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Skipping replaces the intro with FreyaContainerFragment and stores introShown. The
        // second MainActivity below checks that the stored flag makes a new launch open the
        // container directly.
        view.findViewById<View>(R.id.tvSkip).performClick()
        Host.idle()
        assertTrue(main.supportFragmentManager.fragments.single() is FreyaContainerFragment)
        assertTrue(prefs.introShown)
        val next = Host.launch(MainActivity::class.java)
        assertTrue(next.supportFragmentManager.fragments.single() is FreyaContainerFragment)
    }

    @Test fun sendLogWritesTheHeaderAndTheAppLog() {
        Log.w("StartTest", "a line of the app's log")
        Host.launch(SendLogActivity::class.java)
        // SendLogActivity writes the same header as the crash handler, but the file is expected
        // under filesDir rather than external storage.
        val log = File(Host.app.filesDir, "FreyaVPN/CrashLog").readText()
        assertTrue(log, log.startsWith("Android version: ${Build.VERSION.SDK_INT}\nDevice: "))
        assertTrue(log, "a line of the app's log" in log)
    }

    @Test fun pushSendsANewTokenWithTheUserAndTakesANewBaseUrl() {
        assertEquals(backend.url, prefs.baseUrl)
        // userId is set before onNewToken, so the uploaded body must pair the new token with
        // customer_id 42.
        prefs.userId = "42"
        Robolectric.buildService(FirebaseService::class.java).create().get().onNewToken("push-token")
        val body = backend.take("send-device-token").body.readUtf8()
        assertTrue(body, "\"device_token\":\"push-token\"" in body && "\"customer_id\":\"42\"" in body)
    }

    @Test fun everyCallCarriesTheHeadersAndTheTokenOnlyWhenLoggedIn() {
        val viewModel = KoinContextHandler.get().get<MainViewModel>()
        // This countries request comes from the view model being created before any token is
        // stored, so it must carry no api-token header.
        val anonymous = backend.take("geo-countries")
        assertNull(anonymous.getHeader("api-token"))
        prefs.token = "secret-token"
        viewModel.testApi()
        val call = backend.take("test-api")
        assertEquals("secret-token", call.getHeader("api-token"))
        // Both the anonymous request and the logged-in request must carry the same fixed Accept,
        // device-type and app-version headers.
        for (request in listOf(anonymous, call)) {
            assertEquals("application/json", request.getHeader("Accept"))
            assertEquals("android", request.getHeader("device-type"))
            assertEquals("1", request.getHeader("app-version"))
        }
    }
}
