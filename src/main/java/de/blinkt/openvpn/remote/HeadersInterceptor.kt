/*
 * Attaches shared headers to each OkHttp request. It blocks on the injected repository for the
 * stored token, gathers it with JSON content types, platform and installed version code in one
 * map, then copies the entries onto a rebuilt request.
 */
package de.blinkt.openvpn.remote

import android.content.Context
import android.content.pm.PackageManager
import de.blinkt.openvpn.repo.UserRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

class HeadersInterceptor(
    private val context: Context
) : Interceptor, KoinComponent {

    private val userRepository by inject<UserRepository>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
        val headers = HashMap<String, String>()

        runBlocking {
            val token = userRepository.getToken()

            // A null or blank token sends no api-token header at all.
            if (!token.isNullOrBlank()) {
                headers["api-token"] = token
            }
        }

        headers["Content-Type"] = "application/json"
        headers["Accept"] = "application/json"

        headers["device-type"] = "android"

        // A missing package only drops app-version, and the request still proceeds.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = pInfo.versionCode
            headers["app-version"] = versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // addHeader appends, so any same-named header already on the request stays alongside
        // these.
        for (header in headers) {
            newRequest.addHeader(header.key, header.value)
        }

        return chain.proceed(newRequest.build())
    }
}
