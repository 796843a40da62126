/*
 * Shows a non-cancelable prompt to register, with a register button that starts RegisterActivity
 * and a not-now button that reports to clickListener; both buttons dismiss. An eight-second
 * countdown rewrites the not-now label each second. When it finishes, it restores the plain label,
 * enables the button and recolors it. If an ad unit is given, a banner is added to the layout and
 * loaded, and it is destroyed when the dialog is dismissed.
 */
package de.blinkt.openvpn.fragments

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import de.blinkt.openvpn.R
import de.blinkt.openvpn.activities.RegisterActivity

class DialogForceRegister(context: Context, val adUnit: String?) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_force_register)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        // Register goes straight to RegisterActivity and does not call clickListener.
        findViewById<View>(R.id.tv_dlg_register).setOnClickListener {
            context.startActivity(RegisterActivity.createIntent(context))
            dismiss()
        }
        findViewById<View>(R.id.tv_dlg_not_now).setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onNotNowClicked()
            }
            dismiss()
        }
        // Ticks once per second over 8000 ms, and the label shows whole seconds left. For example,
        // 7999 ms left gives 7999/1000 = 7, so the label reads "Not now...7". At this length the %
        // 60 never changes the value.
        object : CountDownTimer(8000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val charSequence = "Not now..." + millisUntilFinished / 1000 % 60
                // Safe calls skip the update if the view lookup returns null.
                findViewById<TextView>(R.id.tv_dlg_not_now)?.setText(charSequence)
            }

            /**
             * Replaces the count with the plain label and marks the button enabled in the accent
             * color.
             */
            override fun onFinish() {
                findViewById<TextView>(R.id.tv_dlg_not_now)?.setText("Not now...")
                findViewById<TextView>(R.id.tv_dlg_not_now)?.setEnabled(true)
                findViewById<TextView>(R.id.tv_dlg_not_now)?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color._blue_purple
                    )
                )
            }
        }.start()
        // Banner ad is shown only when an ad unit was given
        if (adUnit != null) {
            val mAdView = AdView(context)
            // The listener only logs ad events under the admob tag and does not change the dialog.
            mAdView.adListener = object : AdListener() {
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
            // The unit id and size are set before loadAd, as the ads library requires both before
            // a load.
            mAdView.adUnitId = adUnit
            mAdView.setAdSize(AdSize.BANNER)
            findViewById<FrameLayout>(R.id.vgAdView).addView(mAdView)
            // Register and not now both dismiss the dialog, which releases the banner.
            setOnDismissListener { mAdView.destroy() }
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    interface DialogClickListener {
        fun onNotNowClicked()
    }

    /**
     * Optional; only the not-now button reads it.
     */
    var clickListener: DialogClickListener? = null
}
