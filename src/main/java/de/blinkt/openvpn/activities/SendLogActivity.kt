/*
 * Shows a log screen with no title bar that touching outside cannot dismiss, and on creation dumps
 * the device logcat into a CrashLog file under the app's private FreyaVPN folder. The file starts
 * with the SDK level and the device name, followed by the full logcat text copied across in
 * chunks.
 */
package de.blinkt.openvpn.activities

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import de.blinkt.openvpn.R
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

class SendLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setFinishOnTouchOutside(false)

        setContentView(R.layout.activity_send_log)

        // Runs synchronously on the main thread inside onCreate, so the whole copy finishes before
        // the screen is first drawn.
        extractLogToFile()
    }


    private fun extractLogToFile(): String? {
        var reader: InputStreamReader? = null
        var writer: FileWriter? = null

        try {
            try {
                packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }

            // Extract to file.
            val dir = filesDir
            // mkdir creates only this one level, which is enough because filesDir itself already
            // exists.
            val freya_dir = File(dir, "FreyaVPN")
            if (!freya_dir.exists()) {
                freya_dir.mkdir()
            }

            val outputFile = File(freya_dir, "CrashLog")

            // Dump the whole logcat
            val process = Runtime.getRuntime().exec(
                "logcat -d -v time"
            )


            // The -d flag makes logcat print its current buffer and exit, so reading ends at end
            // of stream. The -v time flag prefixes each line with a timestamp.
            reader = InputStreamReader(
                process.inputStream
            )
            // FileWriter truncates any earlier CrashLog, so each run keeps only the latest dump.
            writer = FileWriter(outputFile)
            writer.write("Android version: " + Build.VERSION.SDK_INT + "\n")
            // A model name that already starts with the manufacturer is written alone; otherwise
            // the manufacturer and a space are prefixed, so the brand never appears twice.
            writer.write(
                "Device: " + Build.MODEL.let { model ->
                    if (model.startsWith(Build.MANUFACTURER)
                    ) model else {
                        Build.MANUFACTURER + " " + model
                    }
                } + "\n"
            )


            // Copy the log output into the file
            val outputBuffer = CharArray(10000)
            while (true) {
                // Each read returns up to 10000 chars, or -1 at end of stream, and only the n
                // chars actually read are written.
                val n = reader.read(outputBuffer, 0, outputBuffer.size)
                if (n == -1) {
                    break
                }
                writer.write(outputBuffer, 0, n)
            }
            reader.close()
            writer.close()
            return "CrashLog"

        } catch (e: IOException) {
            // Ignore
        } finally {
            // The finally block closes both streams again so they are released even if copying
            // threw, and any error from close is swallowed.
            if (writer != null) {
                try {
                    writer.close()
                } catch (e: IOException) {
                    // Ignore
                }
            }
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: IOException) {
                    // Ignore
                }
            }
        }
        // Reached only when an IOException was caught; on success the bare file name is returned,
        // not a path.
        return null
    }
}
