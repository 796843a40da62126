/*
 * Exposes sign-in state and user data from UserRepository to a profile screen; a missing or blank
 * stored token counts as signed out, and userData is fetched again on each read.
 */
package de.blinkt.openvpn.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import de.blinkt.openvpn.repo.UserRepository

class ProfileViewModel(
    private val context: Application,
    private val userRepository: UserRepository
) : AndroidViewModel(context) {

    fun hasUser() = !userRepository.getToken().isNullOrBlank()
    val userData get() = userRepository.getUserData()

    fun logout() = userRepository.logout()
}
