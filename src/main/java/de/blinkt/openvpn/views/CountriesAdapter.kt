/*
 * Lists countries as rows, each with a name, a flag, a location line and a selection ring. The
 * list arrives through setItems, which replaces all rows at once. Each bind then reads the country
 * and the view model to decide what the row shows and what a tap does. A country with several
 * servers is passed to the view model's countrySelected so a city can be chosen. A country with
 * one server has that server picked directly, and then onServerSelected runs.
 */
package de.blinkt.openvpn.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.Country
import de.blinkt.openvpn.viewmodel.MainViewModel

class CountriesAdapter(
    val viewModel: MainViewModel,
    val onServerSelected: () -> Unit,
) : RecyclerView.Adapter<CountriesAdapter.CountryViewHolder>() {

    /**
     * The adapter's own list of rows, changed only by setItems. The caller's list can be altered
     * afterwards without affecting what is shown until setItems is called again.
     */
    private var items: ArrayList<ServerListAdapterData> = ArrayList()

    /**
     * Only one row kind exists, so every item is a country and the cast in onBindViewHolder always
     * succeeds.
     */
    sealed class ServerListAdapterData {
        data class ServerListAdapterCountry(val country: Country) : ServerListAdapterData()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.country_item_view, parent, false)
        return CountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(items[position] as ServerListAdapterData.ServerListAdapterCountry)
    }

    /**
     * Clears and refills the list, then redraws every row. Passing an empty list leaves no rows.
     */
    fun setItems(newItems: List<ServerListAdapterData>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(serverListAdapterCountry: ServerListAdapterData.ServerListAdapterCountry) {
            // Only a name exactly equal to "United Kingdom" gets the " (Tor)" suffix. Every other
            // name is shown unchanged.
            if (serverListAdapterCountry.country.name == "United Kingdom") {
                itemView.findViewById<AppCompatTextView>(R.id.tvCountry).text =
                    "${serverListAdapterCountry.country.name} (Tor)"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvCountry).text = serverListAdapterCountry.country.name
            }
            // Load the flag from its URL when no bundled resource is available
            val flag = serverListAdapterCountry.country.flag
            // A bundled resource is used in preference to the URL. Either one is handed to Coil,
            // which loads it into the flag view asynchronously.
            val flagRes = flag.flagRes
            if (flagRes == null) {
                itemView.findViewById<AppCompatImageView>(R.id.ivFlag).let {
                    Coil.imageLoader(it.context)
                        .enqueue(ImageRequest.Builder(it.context).data(flag.flagUrl).target(it).build())
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivFlag).let {
                    Coil.imageLoader(it.context)
                        .enqueue(ImageRequest.Builder(it.context).data(flagRes).target(it).build())
                }
            }
            // With more than one server, a tap opens the country so a city can be picked. With
            // exactly one, a tap selects that server directly. With none, the location text is
            // cleared and a tap does nothing.
            val size = serverListAdapterCountry.country.servers.size
            when {
                size > 1 -> {
                    itemView.findViewById<AppCompatTextView>(R.id.tvLocation).setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.purple
                        )
                    )
                    // For example, a country with 3 servers shows "3 Cities Available" in purple.
                    itemView.findViewById<AppCompatTextView>(R.id.tvLocation).text = "$size Cities Available"
                    itemView.setOnClickListener {
                        viewModel.countrySelected(serverListAdapterCountry.country)
                    }
                }
                size == 1 -> {
                    itemView.findViewById<AppCompatTextView>(R.id.tvLocation).setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.text_light_gray
                        )
                    )
                    itemView.findViewById<AppCompatTextView>(R.id.tvLocation).text =
                        serverListAdapterCountry.country.servers[0].city
                    itemView.setOnClickListener {
                        viewModel.serverSelected(serverListAdapterCountry.country.servers[0])
                        onServerSelected()
                    }
                }
                else -> {
                    // Removing the listener matters because rows are recycled. Otherwise a row
                    // reused from a country that has servers would still act on that country when
                    // tapped.
                    itemView.findViewById<AppCompatTextView>(R.id.tvLocation).text = ""
                    itemView.setOnClickListener(null)
                }
            }
            // The ring is set on every bind, in both branches, so a recycled row never keeps the
            // ring of the country it showed before. Whether a country counts as selected is
            // decided by the view model's isCountrySelected.
            if (viewModel.isCountrySelected(serverListAdapterCountry.country)) {
                itemView.findViewById<View>(R.id.viewSelected)
                    .setBackgroundResource(R.drawable.shape_circle_stroke_gray_semi_filled_purple)
            } else {
                itemView.findViewById<View>(R.id.viewSelected).setBackgroundResource(R.drawable.shape_circle_stroke_gray)
            }
        }
    }
}
