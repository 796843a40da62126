/*
 * Combines remote account calls (register, login, password reset) with locally stored session
 * data: a token plus username, email, password and user id. The network methods return raw
 * Retrofit responses. The other methods read or write local storage synchronously.
 */
package de.blinkt.openvpn.repo

import de.blinkt.openvpn.remote.request.RequestForgotPassword
import de.blinkt.openvpn.remote.request.RequestLogin
import de.blinkt.openvpn.remote.request.RequestRegister
import de.blinkt.openvpn.remote.response.ResponseForgotPassword
import de.blinkt.openvpn.remote.response.ResponseUser
import retrofit2.Response

interface UserRepository {
    suspend fun registerUser(requestRegister: RequestRegister): Response<ResponseUser>
    suspend fun loginUser(requestLogin: RequestLogin): Response<ResponseUser>
    suspend fun forgotPassword(requestForgotPassword: RequestForgotPassword): Response<ResponseForgotPassword>
    fun getToken(): String?
    fun setToken(token: String)
    fun removeToken()
    fun setUser(username: String, email: String, password: String, userId: String?)
    fun logout()
    fun getUserData(): ResponseUser.User
}
