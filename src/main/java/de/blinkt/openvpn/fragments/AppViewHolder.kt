/*
 * Holds one app row's icon, name and checkbox, looked up once when the row is created so that
 * binding only has to set their content.
 */
package de.blinkt.openvpn.fragments

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.blinkt.openvpn.R

class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.app_icon)
    val name: TextView = itemView.findViewById(R.id.app_name)
    val checkBox: CheckBox = itemView.findViewById(R.id.app_selected)
}
