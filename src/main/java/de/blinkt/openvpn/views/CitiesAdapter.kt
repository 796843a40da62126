/*
 * Shows the servers of one country as a list of city names. The row count and each row's text come
 * from that country's server list. A tap hands the row's server to the view model's serverSelected
 * and then runs onServerSelected.
 */
package de.blinkt.openvpn.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.Country
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.viewmodel.Server

class CitiesAdapter(val viewModel: MainViewModel, private val country: Country, val onServerSelected: () -> Unit) :
    RecyclerView.Adapter<CitiesAdapter.ServerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.server_item_view, parent, false)
        return ServerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return country.servers.size
    }

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        holder.bind(country.servers[position])
    }

    inner class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is reset on every bind, so a recycled row acts on the server it now shows,
         * not on an earlier one. The view model gets the server first and the callback runs after,
         * so the callback can rely on the choice being recorded.
         */
        fun bind(server: Server) {
            itemView.findViewById<AppCompatTextView>(R.id.tvServer).text = server.city
            itemView.setOnClickListener {
                viewModel.serverSelected(server)
                onServerSelected()
            }
        }
    }
}
