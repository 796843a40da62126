/*
 * Lists the installed apps other than this one, sorted by label without regard to case, and lets a
 * search text narrow the list. populateList builds the full list off the main thread, then
 * replaces the full and shown lists together on the main thread. searchApp filters the shown list
 * from the full one. Each checkbox writes its app's package name both into the stored allowed set
 * and into the profile's allowed apps, so the two stay in step.
 */
package de.blinkt.openvpn.fragments

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.blinkt.openvpn.R
import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.VpnProfile

/**
 * Lists the installed apps; a ticked app is stored as allowed and added to the profile's allowed apps.
 */
class PackageAdapter(private val context: Context, private val profile: VpnProfile) :
    RecyclerView.Adapter<AppViewHolder>() {

    private val packageManager = context.packageManager
    private var apps = listOf<Pair<ApplicationInfo, String>>()
    private var shownApps = listOf<Pair<ApplicationInfo, String>>()

    /**
     * Reads the installed apps and their names; slow, so its caller runs it off the main thread.
     */
    fun populateList(context: Context) {
        val loaded = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .filter { it.packageName != context.packageName }
            .map { it to it.loadLabel(packageManager).toString() }
            .sortedBy { it.second.lowercase() }
        // Posting to the main looper keeps the list fields and notifyDataSetChanged on the UI
        // thread, even though loading ran on another thread.
        Handler(Looper.getMainLooper()).post {
            apps = loaded
            shownApps = loaded
            notifyDataSetChanged()
        }
    }

    fun searchApp(text: String) {
        // Matches anywhere in the label and ignores case, so "mail" finds "Mail". An empty text
        // matches every app and brings back the full list.
        shownApps = apps.filter { it.second.contains(text, ignoreCase = true) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = shownApps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_item, parent, false))

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val (app, name) = shownApps[position]
        val preferences = SharedPrefHelper.getInstance(context)
        holder.icon.setImageDrawable(app.loadIcon(packageManager))
        holder.name.text = name
        // Cleared first because a recycled holder still carries the previous row's listener.
        // Setting isChecked while that listener is attached would store or remove the previous
        // app.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = app.packageName in preferences.allowedApps
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                preferences.setAllowedApp(app.packageName)
                profile.mAllowedAppsVpn.add(app.packageName)
            } else {
                preferences.removeAllowedApp(app.packageName)
                profile.mAllowedAppsVpn.remove(app.packageName)
            }
        }
    }
}
