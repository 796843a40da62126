package de.blinkt.openvpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import keystore.InMemoryAndroidKeyStore
import org.junit.After
import org.junit.Before
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.strongswan.android.logic.VpnStateService
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.security.Security

/** A test of the app hosted against its own [backend]. */
abstract class HostedTest(private val hosted: Boolean = true) {
    val backend = Backend()
    val prefs: SharedPrefHelper get() = SharedPrefHelper.getInstance(Host.app)

    @Before fun startHost() {
        if (hosted) Host.start(backend.url)
    }

    @After fun stopHost() {
        Host.stop()
        backend.server.shutdown()
    }
}

/**
 * The Robolectric host's part, as Android would do it: Koin (the app skips it under Robolectric), the
 * keystore stand-in, the log that the logcat stand-in prints, the bound IKEv2 state service and the
 * started services run.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var ikev2: VpnStateService
    private val running = mutableMapOf<String, ServiceController<*>>()
    private val activities = mutableListOf<ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { activities.add(it) }.setup().get()

    /** Starts the app's part of the host and points it at [baseUrl] through a push message, as the app itself takes one. */
    fun start(baseUrl: String, koin: Boolean = true) {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(InMemoryAndroidKeyStore())
        val log = File(System.getenv("LOGCAT_FILE") ?: "target/logcat.txt").apply { parentFile?.mkdirs() }
        ShadowLog.stream = PrintStream(FileOutputStream(log, true), true)
        // SharedPrefHelper keeps its first context; each Robolectric test has a new application
        SharedPrefHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        if (koin) startKoin { androidLogger(Level.ERROR); androidContext(app); modules(freyaKoinModule) }
        Robolectric.buildService(FirebaseService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("host@push").addData("baseUrl", baseUrl).build())
        ikev2 = Robolectric.buildService(VpnStateService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnStateService::class.java), ikev2.onBind(null))
    }

    fun stop() {
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        running.values.forEach { it.destroy() }
        running.clear()
        stopKoin()
    }

    /** Runs what was started or stopped since the last call, then lets the main thread catch up. */
    fun runServices() {
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != OpenVPNService::class.java.name) continue
            running[OpenVPNService::class.java.name] = Robolectric.buildService(OpenVPNService::class.java, intent).create().startCommand(0, 1)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            running.remove(intent.component?.className)?.destroy()
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread run until [done] holds; network answers arrive on other threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The texts a person sees on [root], in order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Lays out [list] as a tall screen would and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
