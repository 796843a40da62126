/*
 * Checks that a username and password are present, then logs in through the user repository in
 * viewModelScope. On a "success" status it stores the returned token and user details before
 * posting Completed. uiState gets Loading(true) before the call and Loading(false) after every
 * outcome, and failures appear as toasts.
 */
package de.blinkt.openvpn.viewmodel

import android.app.Application
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.remote.request.RequestLogin
import de.blinkt.openvpn.repo.UserRepository

import kotlinx.coroutines.launch

class LoginViewModel(
    private val context: Application,
    private val userRepository: UserRepository,
) : AndroidViewModel(context) {

    val uiState = MutableLiveData<LoginActivity.LoginUiState>()

    fun doLogin(
        username: String?,
        password: String?
    ) {
        // If either field is null or blank, a toast is shown and the method returns before any
        // coroutine starts.
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            Toast.makeText(context, "Complete all fields", Toast.LENGTH_LONG).show()
            return
        }
        viewModelScope.launch {
            try {
                uiState.value = LoginActivity.LoginUiState.Loading(true)
                val response = userRepository.loginUser(RequestLogin(username, password))
                if (response.isSuccessful) {
                    if (response.body()?.status == "success") {
                        // A success body without api_token throws here. The catch then shows
                        // "Login failed", and neither the token nor the user is stored.
                        userRepository.setToken(response.body()?.api_token!!)
                        // Stores the entered username and password together with the returned
                        // email, or an empty string if there is none, and the user id, which may
                        // be null.
                        userRepository.setUser(
                            username,
                            response.body()?.user?.email ?: "",
                            password,
                            response.body()?.user?.id
                        )
                        uiState.value = LoginActivity.LoginUiState.Completed
                    } else {
                        Toast.makeText(context, response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, "Login failed", Toast.LENGTH_LONG).show()
                }
                // Reached after Completed as well, so observers see Completed and then
                // Loading(false).
                uiState.value = LoginActivity.LoginUiState.Loading(false)
            } catch (e: Exception) {
                Toast.makeText(context, "Login failed", Toast.LENGTH_LONG).show()
                uiState.value = LoginActivity.LoginUiState.Loading(false)
            }
        }
    }
}
