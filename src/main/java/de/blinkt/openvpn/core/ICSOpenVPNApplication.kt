/*
 * Sets up process-wide state when the app process starts, before any activity or service runs. It
 * installs a crash handler that dumps logcat to external storage, applies the PRNG fixes, creates
 * notification channels, and starts the status listener. In debug builds it also turns on
 * StrictMode, then checks app restrictions and starts Koin. Finally it fetches the Firebase
 * messaging token and sends it with the stored user id. Koin must be started before anything
 * resolves a dependency, which is why `configureDi` runs before the token callback can read
 * `tokenRepository`.
 */
package de.blinkt.openvpn.core

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import de.blinkt.openvpn.BuildConfig
import de.blinkt.openvpn.R
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.api.AppRestrictions
import de.blinkt.openvpn.freyaKoinModule
import de.blinkt.openvpn.repo.FirebaseTokenRepository
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.inject
import org.koin.core.logger.Level

class ICSOpenVPNApplication : Application() {
    private var mStatus: StatusListener? = null

    companion object {
        @JvmStatic
        inline fun <reified T> injectByKoin(): T = object : KoinComponent {
            val value: T by inject()
        }.value
    }

    override fun onCreate() {
        // Returns before `super.onCreate`, so none of the setup below runs under Robolectric.
        if ("robolectric" == Build.FINGERPRINT) return

        super.onCreate()
        // Replaces the default uncaught-exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> handleUncaughtException(thread, e) }
        PRNGFixes.apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
        // Holding the listener in a field keeps it alive for as long as the Application object.
        mStatus = StatusListener().also {
            it.init(applicationContext)
        }

        if (BuildConfig.BUILD_TYPE == "debug") {
            enableStrictModes()
        }
        // Restrictions are checked only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) AppRestrictions.getInstance(this).checkRestrictions(this)
        // Must run before the lazy `tokenRepository` below is first read; that read happens in the
        // coroutine at the send call.
        configureDi()
        val tokenRepository: FirebaseTokenRepository by inject()
        /*Init firebase*/
        FirebaseApp.initializeApp(this)
        // Get token
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // The token arrives asynchronously. On failure it is only logged, and nothing is sent.
        firebaseMessaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FirebaseCrashlytics", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token: String = task.result!!
            // Runs on the main dispatcher. Any exception from reading the user id or sending the
            // token is caught and printed, so a failed send never reaches the crash handler.
            MainScope().launch {
                try {
                    val user = SharedPrefHelper.getInstance(this@ICSOpenVPNApplication).userId
                    tokenRepository.sendFirebaseToken(token, user)
                    Log.d("tokeeeen", "Firebase token sent")
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
            }
        }
    }

    /**
     * The thread argument is not used. The handler prints the trace, then copies the logcat buffer
     * to a file.
     */
    fun handleUncaughtException(thread: Thread?, e: Throwable) {
        e.printStackTrace()
        extractLogToFile()
    }

    private fun extractLogToFile(): String? {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        try {
            packageManager.getPackageInfo(this.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // Avoids repeating the maker in the name. Manufacturer "Google" with model "Google Pixel"
        // gives "Google Pixel", while model "Pixel 5" gives "Google Pixel 5". The match is
        // case-sensitive.
        val device = if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }

        // Make file name
        val path: File = Environment.getExternalStorageDirectory()
        // `mkdir` creates only this last directory level under the external storage root.
        val dir = File(path, "/FreyaVPN/")
        if (!dir.exists()) {
            dir.mkdir()
        }

        // The file name is fixed and FileWriter truncates, so each crash overwrites the previous
        // log.
        val fullName = File(dir, "CrashLog")

        // Extract to file.
        var reader: InputStreamReader? = null
        var writer: FileWriter? = null


        try {
            // `-d` dumps the current buffer and exits, so the read loop reaches end of stream; `-v
            // time` adds timestamps.
            val cmd = "logcat -d -v time"

            // get input stream
            val process: Process = Runtime.getRuntime().exec(cmd)
            reader = InputStreamReader(process.inputStream)

            // write output stream
            writer = FileWriter(fullName)
            writer.write("Android version: " + Build.VERSION.SDK_INT + "\n")
            writer.write(
                "Device: " + device + "\n"
            )

            // Copies in chunks of at most 10000 chars until `read` returns -1.
            val buffer = CharArray(10000)
            do {
                val n: Int = reader.read(buffer, 0,
                    buffer.size
                )
                if (n == -1) break
                writer.write(buffer, 0, n)
            } while (true)

            reader.close()
            writer.close()
            process.destroy()
            // Returns just the file name, not its path. On an IOException the method returns null
            // instead.
            return "CrashLog"
        } catch (e: IOException) {
            // Closes whichever streams were opened before the failure and ignores errors from
            // closing.
            if (writer != null) try {
                writer.close()
            } catch (e1: IOException) {
            }
            if (reader != null) try {
                reader.close()
            } catch (e1: IOException) {
            }
        }

        return null
    }

    /**
     * Koin logs only errors. The application context is registered so modules can resolve a
     * Context.
     */
    private fun configureDi() = startKoin {
        androidLogger(Level.ERROR)
        androidContext(this@ICSOpenVPNApplication)
        modules(freyaKoinModule)
    }

    /**
     * The thread policy only logs violations, while the VM policy built below also kills the
     * process.
     */
    private fun enableStrictModes() {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        )
        StrictMode.setVmPolicy(getStrictModeBuilder().build())
    }

    /**
     * Each detection is added only from the API level that introduced it.
     */
    private fun getStrictModeBuilder(): StrictMode.VmPolicy.Builder {
        val result = StrictMode.VmPolicy.Builder()
        result.detectLeakedSqlLiteObjects()
        // method added in API 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            result.detectActivityLeaks()
            result.detectLeakedClosableObjects()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result.detectLeakedRegistrationObjects()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.detectFileUriExposure()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.detectContentUriWithoutPermission()
        }

        // `penaltyDeath` makes any VM-policy violation crash the app in debug builds.
        result.penaltyLog().penaltyDeath()
        return result
    }


    /**
     * Creates three channels with ids "openvpn_bg", "openvpn_newstat" and "openvpn_userreq", at
     * importance MIN, LOW and HIGH. A notification is shown under a channel only if it names one
     * of these ids.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager


        var name: CharSequence = getString(R.string.channel_name_background)
        val notifychannel = NotificationChannel(
            "openvpn_bg",
            name, NotificationManager.IMPORTANCE_MIN
        )
        var description = getString(R.string.channel_description_background)
        notifychannel.description = description
        notifychannel.enableLights(false)
        notifychannel.lightColor = Color.DKGRAY
        mNotificationManager.createNotificationChannel(notifychannel)

        // Notification channel for non-background notifications
        name = getString(R.string.channel_name_status)
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel =
            NotificationChannel("openvpn_newstat", name, importance)
        mChannel.description = getString(R.string.channel_description_status)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        mNotificationManager.createNotificationChannel(mChannel)
        name = getString(R.string.channel_name_userreq)
        val reqchan = NotificationChannel(
            "openvpn_userreq",
            name, NotificationManager.IMPORTANCE_HIGH
        )
        description = getString(R.string.channel_description_userreq)
        reqchan.description = description
        reqchan.enableVibration(true)
        reqchan.lightColor = Color.CYAN

        mNotificationManager.createNotificationChannel(reqchan)
    }
}
