/*
 * Records a selection as a Country plus an integer serverIndex, and equality compares both.
 */
package de.blinkt.openvpn.viewmodel

data class SelectedServer(
    val country: Country,
    val serverIndex: Int
)
