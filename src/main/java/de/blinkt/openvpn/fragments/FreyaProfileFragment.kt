/*
 * Shows a profile screen that switches between a signed-in state (username, email and a logout
 * button) and a signed-out state (login and register buttons), based on ProfileViewModel.
 * onViewCreated wires each button. checkUser redraws the view from the view model's current user,
 * and it runs on first display, after a logout and after any activity result. Logout is blocked
 * while a VPN connection is active, and the disconnect screen is opened instead. The terms, about
 * and help entries only open dialogs or an external page.
 */
package de.blinkt.openvpn.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import de.blinkt.openvpn.R
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.activities.RegisterActivity
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.viewmodel.ProfileViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class FreyaProfileFragment : Fragment() {
    /**
     * Resolved lazily through Koin's viewModel delegate, so the same instance is kept for this
     * fragment across configuration changes.
     */
    private val viewModel: ProfileViewModel by viewModel()
    companion object {
        // Takes no arguments and returns a new fragment each call.
        fun getInstance(): FreyaProfileFragment {
            return FreyaProfileFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_freya, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.tvLogin)
            .setOnClickListener { startActivityForResult(LoginActivity.createIntent(requireContext()), LoginActivity.REQUEST_CODE) }
        requireView().findViewById<AppCompatTextView>(R.id.tvRegister)
            .setOnClickListener { startActivityForResult(RegisterActivity.createIntent(requireContext()), RegisterActivity.REQUEST_CODE) }
        requireView().findViewById<AppCompatTextView>(R.id.tvLogout)
            .setOnClickListener {
                // While the VPN is active the user is not logged out and checkUser is not called.
                // The user has to tap logout again after disconnecting.
                if(VpnStatus.isVPNActive()){
                    startActivity(Intent(requireContext(), DisconnectVPN::class.java))
                }else {
                    viewModel.logout()
                    // Redraws at once so the signed-out buttons replace the logout button.
                    checkUser()
                }
            }
        // Sets the initial state before the first frame, so the login and logout buttons never
        // show together.
        checkUser()
        requireView().findViewById<AppCompatTextView>(R.id.tvPrivacy)
            .setOnClickListener { DialogAboutUs(requireContext(), DialogAboutUs.Mode.TERMS).show() }
        requireView().findViewById<AppCompatTextView>(R.id.tvAbout)
            .setOnClickListener { DialogAboutUs(requireContext(), DialogAboutUs.Mode.ABOUT).show() }
        requireView().findViewById<AppCompatTextView>(R.id.tvHelp).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://www.provider.example/help")
            // Opens the page outside this app's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(
                i
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refreshes on every result, whatever the request or result code, so a login or
        // registration done in either activity shows up here. The request codes are never
        // compared.
        checkUser()
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Uses requireView, so this must only run while the fragment's view exists. Otherwise it
     * throws IllegalStateException.
     */
    private fun checkUser() {
        // The two branches set all five views, so the screen always matches exactly one state.
        // Signed out, the username and email are cleared to empty text.
        if(viewModel.hasUser()) {
            val userData = viewModel.userData
            requireView().findViewById<AppCompatTextView>(R.id.tvUsername).text =
                userData.username
            requireView().findViewById<AppCompatTextView>(R.id.tvEmail).text =
                userData.email
            requireView().findViewById<AppCompatTextView>(R.id.tvLogout).setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatTextView>(R.id.tvLogin).setVisibility(View.GONE)
            requireView().findViewById<AppCompatTextView>(R.id.tvRegister)
                .setVisibility(View.GONE)
        }else{
            requireView().findViewById<AppCompatTextView>(R.id.tvUsername).text =
                ""
            requireView().findViewById<AppCompatTextView>(R.id.tvEmail).text =
                ""
            requireView().findViewById<AppCompatTextView>(R.id.tvLogout).setVisibility(View.GONE)
            requireView().findViewById<AppCompatTextView>(R.id.tvLogin).setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatTextView>(R.id.tvRegister)
                .setVisibility(View.VISIBLE)
        }
    }
}
