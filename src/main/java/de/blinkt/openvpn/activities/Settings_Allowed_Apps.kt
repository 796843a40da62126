/*
 * Shows the installed apps for a VPN profile so the user can tick each one and filter the list by
 * search text. onCreate builds the profile through ProfileManager.get from values held in
 * SharedPrefHelper. setupUi then wraps that profile in a PackageAdapter, fills the adapter on a
 * background thread and reveals the list and search field on the UI thread once filling ends.
 * Tapping a row toggles its checkbox, and every edit of the search field passes the whole current
 * text to the adapter.
 */
package de.blinkt.openvpn.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.blinkt.openvpn.R
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.fragments.AppViewHolder
import de.blinkt.openvpn.fragments.PackageAdapter
import de.blinkt.openvpn.viewmodel.IpPort

class Settings_Allowed_Apps : AppCompatActivity(), AdapterView.OnItemClickListener,View.OnClickListener {

    private lateinit var mProfile: VpnProfile
    private var mSettingsView : View? = null
    private lateinit var mListView : RecyclerView
    lateinit var packageAdapter : PackageAdapter

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
      // The tapped row's tag must hold an AppViewHolder, because any other tag makes this cast
      // throw ClassCastException.
      val viewHolder = view.tag as AppViewHolder
        viewHolder.checkBox.toggle()
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.allowed_vpn_apps)
        val pref = SharedPrefHelper.getInstance(this)
        mProfile =
            ProfileManager.get(
                this,
                pref.username,
                pref.password,
                pref.country,
                IpPort(pref.ip ?: "", pref.port ?: ""),
                pref.obfuscateString ?: "",
            )
        // setupUi must run only after mProfile is assigned, because the adapter is built from that
        // profile.
        setupUi()
    }

    private fun setupUi() {
        mListView = findViewById<RecyclerView>(R.id.app_recycler_view)
        packageAdapter = PackageAdapter(this, mProfile)
        mListView.setHasFixedSize(true)
        mListView.setAdapter(packageAdapter)

        // Load the installed apps off the main thread, then reveal the list and search box
        Thread {
            packageAdapter.populateList(this)
            runOnUiThread {
                findViewById<View>(R.id.loading_container).visibility = View.GONE
                findViewById<View>(R.id.app_recycler_view).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.etSearch).visibility = View.VISIBLE
            }
        }.start()
        findViewById<AppCompatTextView>(R.id.tvTitle).setOnClickListener {
            // The title works as a back control and closes this screen.
            finish()
        }

        findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // A null Editable is searched as an empty string, and the whole text is sent again
                // after each change rather than just the edited part.
                packageAdapter.searchApp(p0?.toString() ?: "")
            }

        })
    }

    override fun onClick(v: View) {

    }

}
