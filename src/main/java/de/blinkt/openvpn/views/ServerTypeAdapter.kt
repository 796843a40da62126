/*
 * Lists server types, each given as a pair of a number and a label. The label becomes the row
 * text, and a tap passes only the number to the view model's serverTypeSelected. The list is fixed
 * when the adapter is constructed.
 */
package de.blinkt.openvpn.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.MainViewModel

class ServerTypeAdapter(private val items:List<Pair<Int, String>>,val viewModel: MainViewModel):RecyclerView.Adapter<ServerTypeAdapter.ServerTypeViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerTypeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.server_type_item_view,parent,false)
        return ServerTypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ServerTypeViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ServerTypeViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        /**
         * The view model receives only item.first, while item.second is only displayed. Two rows
         * with the same label therefore still select different types if their numbers differ.
         */
        fun bind(item: Pair<Int, String>){
            itemView.findViewById<AppCompatTextView>(R.id.tvServerType).text = item.second
            itemView.setOnClickListener {
                viewModel.serverTypeSelected(item.first)
            }
        }

    }

}
