/*
 * Implements the account operations by sending network calls through the API service and keeping
 * session fields in SharedPrefHelper. The network methods forward their results unchanged, while
 * the token and profile methods only touch local storage.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.SharedPrefHelper
import de.blinkt.openvpn.remote.request.RequestForgotPassword
import de.blinkt.openvpn.remote.request.RequestLogin
import de.blinkt.openvpn.remote.request.RequestRegister
import de.blinkt.openvpn.remote.response.ResponseForgotPassword
import de.blinkt.openvpn.remote.response.ResponseUser
import de.blinkt.openvpn.remote.service.FreyaApiService
import okhttp3.MultipartBody
import retrofit2.Response

class UserRepositoryImpl(
    private val remote: FreyaApiService,
    private val local: SharedPrefHelper
) : UserRepository {
    override suspend fun registerUser(requestRegister: RequestRegister): Response<ResponseUser> {
        return remote.registerUser(requestRegister)
    }

    override suspend fun loginUser(requestLogin: RequestLogin): Response<ResponseUser> {
        return remote.loginUser(requestLogin)
    }

    /**
     * Encodes the email as a single form field named email in a multipart body, because the API
     * method accepts a raw RequestBody.
     */
    override suspend fun forgotPassword(requestForgotPassword: RequestForgotPassword): Response<ResponseForgotPassword> {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("email", requestForgotPassword.email)
            .build()
        return remote.forgotPassword(body)
    }

    override fun getToken(): String? {
        return local.token
    }

    override fun setToken(token: String) {
        local.token = token
    }

    override fun removeToken() {
        local.removeToken()
    }

    /**
     * Overwrites each stored field, including userId, which may be set to null.
     */
    override fun setUser(username: String, email: String, password: String, userId: String?) {
        local.username = username
        local.email = email
        local.password = password
        local.userId = userId
    }

    /**
     * Clears the token and blanks email, username and password. userId keeps the value last given
     * to setUser.
     */
    override fun logout() {
        local.removeToken()
        local.email = ""
        local.username = ""
        local.password = ""
    }

    /**
     * Builds the user from the stored name and email, and the id is not read from storage. The
     * constructor is positional and takes email first, then name, then id.
     */
    override fun getUserData(): ResponseUser.User {
        val name = local.username
        val email = local.email
        val id = ""
        return ResponseUser.User(email, name, id)
    }
}
