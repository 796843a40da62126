/*
 * Shows one dialog layout in one of two modes: ABOUT reveals the about section and fills in the
 * app version, while TERMS reveals the terms section, makes the dialog non-cancelable and builds a
 * colored, tappable terms text. The accept and reject buttons report to the optional listener
 * before dismissing, and the about button only dismisses. The listener is read at click time, so
 * it can be assigned any time before the user taps.
 */
package de.blinkt.openvpn.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.blinkt.openvpn.R
import lt.neworld.spanner.Spanner
import lt.neworld.spanner.Spans

/**
 * mode is fixed at construction and read once in onCreate to pick which section is visible.
 */
class DialogAboutUs(context: Context, val mode: Mode) : Dialog(context) {
    enum class Mode {
        ABOUT, TERMS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_about_us)
        // A transparent window background replaces the default dialog window background, so only
        // the layout's own views draw.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (mode == Mode.ABOUT) {
            findViewById<View>(R.id.vgAboutUs).visibility = View.VISIBLE
            findViewById<View>(R.id.vgTerms).visibility = View.GONE

            try {
                // Looks up this app's own package with no flags; for example, a versionName of 2.1
                // shows as v2.1. If the lookup throws NameNotFoundException, the version text is
                // left unchanged.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val version = pInfo.versionName
                findViewById<TextView>(R.id.tvVersion).text = "v$version"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        } else {
            // In TERMS mode the back key and outside taps no longer close the dialog, so accept or
            // reject must be tapped.
            setCancelable(false)
            findViewById<View>(R.id.vgAboutUs).visibility = View.GONE
            findViewById<View>(R.id.vgTerms).visibility = View.VISIBLE
            setupTosText()
        }
        // Both terms buttons call the listener before dismissing, so it runs while the dialog is
        // still showing. With no listener set they only dismiss.
        findViewById<View>(R.id.tv_dlg_terms_accept).setOnClickListener {
            if (listener != null) {
                listener!!.onAcceptClicked()
            }
            dismiss()
        }
        findViewById<View>(R.id.tv_dlg_terms_reject).setOnClickListener {
            if (listener != null) {
                listener!!.onRejectClicked()
            }
            dismiss()
        }
        // The about button never reaches the listener.
        findViewById<View>(R.id.tv_dlg_about_accept).setOnClickListener { dismiss() }
    }

    private fun setupTosText() {
        // Builds the text as a chain of appended pieces, each with its own spans: plain lines in
        // dark gray, and link lines in the accent color plus a click span that opens the page.
        val spannable = Spanner()
            .append(
                "I confirm that I accept Terms of Service and Privacy Policy specified in the links below:\n\n",
                Spans.foreground(ContextCompat.getColor(context, R.color.text_dark_gray))
            )
            .append(
                "Terms of Service :\n", Spans.foreground(ContextCompat.getColor(context, R.color.text_dark_gray))
            )
            .append(
                "https://www.provider.example/terms\n\n",
                Spans.click {
                    openUrl("https://www.provider.example/terms")
                },
                Spans.foreground(ContextCompat.getColor(context, R.color._blue_purple))
            )
            .append(
                "Privacy Policy :\n", Spans.foreground(ContextCompat.getColor(context, R.color.text_dark_gray))
            )
            .append(
                "https://www.provider.example/privacy-policy\n\n",
                Spans.click {
                    openUrl("https://www.provider.example/privacy-policy/")
                },
                Spans.foreground(ContextCompat.getColor(context, R.color._blue_purple))
            )
        findViewById<TextView>(R.id.tvTerms).text = spannable
        // LinkMovementMethod routes taps on the TextView to the click spans; without it the link
        // lines would render but do nothing.
        findViewById<TextView>(R.id.tvTerms).movementMethod = LinkMovementMethod()
    }

    /**
     * Opens the address in whichever app handles ACTION_VIEW.
     */
    private fun openUrl(url: String) {
        val openURL = Intent(Intent.ACTION_VIEW)
        openURL.data = Uri.parse(url)
        // NEW_TASK is added because the dialog's context is typed only as Context and need not be
        // an Activity.
        openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(context, openURL, null)
    }

    interface DialogClickListener {
        fun onRejectClicked()
        fun onAcceptClicked()
    }

    /**
     * Null by default; both terms buttons check it before calling.
     */
    var listener: DialogClickListener? = null
}
