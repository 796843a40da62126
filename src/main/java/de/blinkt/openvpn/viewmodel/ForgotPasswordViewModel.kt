/*
 * Validates an email and sends a forgot-password request through the user repository inside
 * viewModelScope. Progress reaches the screen through uiState, and errors appear as toasts.
 * Loading(true) is posted before the call, Completed only when the body status is "success", and
 * Loading(false) afterwards on every outcome, including exceptions.
 */
package de.blinkt.openvpn.viewmodel

import android.app.Application
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import de.blinkt.openvpn.activities.ForgotPasswordActivity
import de.blinkt.openvpn.remote.request.RequestForgotPassword
import de.blinkt.openvpn.repo.UserRepository

import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    private val context: Application,
    private val userRepository: UserRepository,
) : AndroidViewModel(context) {

    val uiState = MutableLiveData<ForgotPasswordActivity.ForgotPassUiState>()

    fun sendForgotPassRequest(
        email: String?
    ) {
        // Null, empty or whitespace-only input returns before any request, so uiState is left
        // unchanged.
        if (email.isNullOrBlank()) {
            Toast.makeText(context, "Complete all fields", Toast.LENGTH_LONG).show()
            return
        }
        // viewModelScope runs on the main dispatcher, which assigning uiState.value directly
        // requires.
        viewModelScope.launch {
            try {
                uiState.value = ForgotPasswordActivity.ForgotPassUiState.Loading(true)
                val response = userRepository.forgotPassword(RequestForgotPassword(email))
                if (response.isSuccessful) {
                    // A successful response whose body is missing or has any other status shows
                    // the server's message instead of completing.
                    if (response.body()?.status == "success") {
                        uiState.value = ForgotPasswordActivity.ForgotPassUiState.Completed
                    } else {
                        Toast.makeText(context, response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, "Request failed", Toast.LENGTH_LONG).show()
                }
                // Also posted after Completed, so observers receive Completed followed by
                // Loading(false).
                uiState.value = ForgotPasswordActivity.ForgotPassUiState.Loading(false)
            } catch (e: Exception) {
                Toast.makeText(context, "Request failed", Toast.LENGTH_LONG).show()
                uiState.value = ForgotPasswordActivity.ForgotPassUiState.Loading(false)
            }
        }
    }
}
