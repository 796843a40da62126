/*
 * Picks the first screen on a fresh start: the intro until a skip has been stored in the shared
 * preferences, and the main container after that. The intro's login and register actions open
 * their own activities and leave this screen's fragment as it is.
 */
package de.blinkt.openvpn.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.blinkt.openvpn.R
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.fragments.FreyaContainerFragment
import de.blinkt.openvpn.fragments.IntroFragment

/**
 * Shows the intro until it has been skipped once, then the main screen.
 */
class MainActivity : AppCompatActivity(), IntroFragment.OnIntroActionsListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already in the container, and showing again would replace it with a new instance.
        if (savedInstanceState == null) {
            show(if (SharedPrefHelper.getInstance(this).introShown) FreyaContainerFragment.newInstance() else IntroFragment())
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onIntroLogin() {
        startActivity(LoginActivity.createIntent(this))
    }

    override fun onIntroRegister() {
        startActivity(RegisterActivity.createIntent(this))
    }

    /**
     * The flag is stored before the swap, so every later launch goes straight to the main
     * container.
     */
    override fun onIntroSkipped() {
        SharedPrefHelper.getInstance(this).setIntroShown()
        show(FreyaContainerFragment.newInstance())
    }
}
