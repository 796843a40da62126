/*
 * Walks the app from the splash through the intro's skip and the terms dialog to the first country
 * flag, idling after each click so that posted work runs before the next step.
 */
package de.blinkt.openvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.activities.SplashActivity
import kotlinx.android.synthetic.main.fragment_intro.*
import kotlinx.android.synthetic.main.fragment_main_freya.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's launcher (README), not a test: hosts the app under Robolectric against the API
 * stand-in at -Dapi.url, from its launcher activity on, prints each screen and saves the main screen
 * as target/screens/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun run() {
        // Without the system property, the local default address is used.
        Host.start(System.getProperty("api.url") ?: "http://127.0.0.1:8765")
        val splash = Host.launch(SplashActivity::class.java)
        println("Splash: spinner ${if (splash.findViewById<android.view.View>(R.id.loading).isShown) "turning" else "hidden"}")
        // Robolectric only records activities that are started. The splash's intent is therefore
        // taken here and launched by hand.
        Host.waitFor("the splash to load") { shadowOf(splash).peekNextStartedActivity() != null }
        val main = Host.launch(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
        println("Intro: ${Host.texts(main)}")
        main.supportFragmentManager.fragments.first().tvSkip.performClick()
        Host.idle()
        val terms = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("Terms dialog: ${Host.texts(terms.window!!.decorView)}")
        terms.findViewById<android.view.View>(R.id.tv_dlg_terms_accept).performClick()
        Host.idle()
        // The main screen's fragment is nested: it is the first child of the first top-level
        // fragment.
        val fragment = main.supportFragmentManager.fragments.first().childFragmentManager.fragments.first()
        // Waiting for the flag drawable keeps the screenshot from showing the screen before the
        // flag has loaded.
        Host.waitFor("the flag") { fragment.ivCountry.drawable != null }
        val root = main.window.decorView
        println("Main screen: ${Host.texts(root)}")
        // The bitmap takes the decor view's size after layout. NATIVE graphics mode is needed for
        // draw() to produce real pixels under Robolectric.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Both the path and its created folders are relative to the working directory of the test
        // run.
        val out = File("target/screens/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        Host.stop()
    }
}
