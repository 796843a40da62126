/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed registration token is sent, along with
 * the stored user id, to the injected token repository, and a data message carrying "baseUrl"
 * overwrites the stored API base URL. Both paths go through the SharedPrefHelper singleton.
 */
package de.blinkt.openvpn

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.blinkt.openvpn.repo.FirebaseTokenRepository

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class FirebaseService : FirebaseMessagingService() {

    private val repo: FirebaseTokenRepository by inject()

    override fun onNewToken(token: String) {
        Log.d("FBNewGeneratedToken", "Refreshed token: $token")

        // The upload runs in a new main-thread coroutine, and any exception is caught and printed,
        // so a failed upload does not crash the service; userId is null if none was ever stored.
        MainScope().launch {
            try {
                val userId = SharedPrefHelper.getInstance(this@FirebaseService).userId
                repo.sendFirebaseToken(
                    token,
                    userId
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("dataaaa", message.data.toString())
        // A push message may carry a new API base URL
        if (message.data.containsKey("baseUrl")) {
            // If the key is present but its value is null, the fallback BASE_URL_VALUE is stored
            // instead.
            SharedPrefHelper.getInstance(this).baseUrl = message.data["baseUrl"] ?: BASE_URL_VALUE
        }
    }

}
