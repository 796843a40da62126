/*
 * Checks registration input, then registers through UserRepository on viewModelScope and reports
 * progress through the uiState LiveData. Input errors and server failures appear only as Toasts,
 * never as uiState values. A successful reply stores the token and user, then sets Completed, then
 * Loading(false).
 */
package de.blinkt.openvpn.viewmodel

import android.app.Application
import android.util.Patterns
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import de.blinkt.openvpn.activities.RegisterActivity.RegisterUiState
import de.blinkt.openvpn.remote.request.RequestRegister
import de.blinkt.openvpn.repo.UserRepository

import kotlinx.coroutines.launch

class RegisterViewModel(private val context: Application, private val userRepository: UserRepository) :
    AndroidViewModel(context) {

    val uiState = MutableLiveData<RegisterUiState>()

    fun doRegister(email: String?, password: String?, confirmPassword: String?) {
        // The checks run in order and stop at the first failure, so an empty form shows only the
        // missing-fields message and never the email one.
        if (email.isNullOrBlank() || password.isNullOrBlank() || confirmPassword.isNullOrBlank()) {
            Toast.makeText(context, "Complete all fields", Toast.LENGTH_LONG).show()
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(context, "Email is not valid", Toast.LENGTH_LONG).show()
            return
        }
        if (password != confirmPassword) {
            Toast.makeText(context, "Passwords are not equal", Toast.LENGTH_LONG).show()
            return
        }
        this.viewModelScope.launch {
            try {
                uiState.value = RegisterUiState.Loading(true)
                // The email is passed as both of the first two request arguments.
                val response = userRepository.registerUser(RequestRegister(email, email, password))
                if (response.isSuccessful) {
                    val registerResponse = response.body()
                    // A 2xx reply with any status other than "success" shows the body's message,
                    // while a non-2xx reply shows the generic text.
                    if (registerResponse != null && registerResponse.status == "success") {
                        userRepository.setToken(registerResponse.api_token!!)
                        userRepository.setUser(email, email, password, registerResponse.user?.id)
                        uiState.value = RegisterUiState.Completed
                    } else Toast.makeText(context, registerResponse?.message, Toast.LENGTH_LONG)
                        .show()
                } else Toast.makeText(context, "Registration failed", Toast.LENGTH_LONG).show()
                // This runs on every path that does not throw, including after Completed, so
                // Loading(false) is always the last value set.
                uiState.value = RegisterUiState.Loading(false)
            } catch (e: Exception) {
                // Any exception, including a null api_token in an otherwise successful reply,
                // lands here and clears the loading state.
                Toast.makeText(context, "Registration failed", Toast.LENGTH_LONG).show()
                uiState.value = RegisterUiState.Loading(false)
            }
        }
    }
}
