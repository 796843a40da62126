package de.blinkt.openvpn

import android.content.Intent
import android.view.View
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.activities.SplashActivity
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val backend = Backend()

    @Before fun setUp() = Host.start(backend.url)

    @After fun tearDown() {
        Host.stop()
        backend.server.shutdown()
    }

    @Test fun splashLoadsThenOpensMainAndStoresTheMainServer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.loading.visibility)
        Host.waitFor("main") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        val prefs = SharedPrefHelper.getInstance(Host.app)
        assertEquals("United States" to "127.0.1.1", prefs.country to prefs.ip)
        assertEquals(listOf("geo-countries", "ads"), backend.paths())
    }
}
