/*
 * Keeps the app's settings and account data in one encrypted preferences file and exposes them as
 * typed properties. The preferences object and a single shared editor are both created lazily, so
 * the master key and the file are built only when a value is first read or written. Each setter
 * writes through that shared editor and calls apply, which saves asynchronously. The companion
 * keeps one instance per process, built from the first context it is given.
 */
package de.blinkt.openvpn

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SharedPrefHelper private constructor(val context: Context) {

    private val COUNTRY_KEY = "COUNTRY_KEY"
    private val TOS_KEY = "TOS_KEY"
    private val INTRO_NEW_KEY = "INTRO_NEW_KEY"
    private val USERNAME_KEY = "USERNAME_KEY"
    private val USER_ID_KEY = "USER_ID_KEY"
    private val PASSWORD_KEY = "PASSWORD_KEY"
    private val EMAIL_KEY = "EMAIL_KEY"
    private val IP_KEY = "IP_KEY"
    private val PORT_KEY = "PORT_KEY"

    private val OBFUSCATE_KEY = "OBFUSCATE_KEY"
    private val FLAG_KEY = "FLAG_KEY"
    private val API_TOKEN = "API_TOKEN"
    private val CONNECTED_TIMES_WITHOUT_LOGIN = "CONNECTED_TIMES_WITHOUT_LOGIN"
    private val CONNECTED_TIMES_WITHOUT_AD = "CONNECTED_TIMES_WITHOUT_AD"
    private val ALLOWED_APPS = "ALLOWED_APPS"
    private val BASE_URL = "BASE_URL"

    /**
     * The master key uses the AES256_GCM scheme, and the file encrypts key names with AES256_SIV
     * and values with AES256_GCM, so entries can only be read back through this object.
     */
    private val preferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "freya",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    /**
     * One editor is reused by every setter; each apply commits whatever that editor holds at that
     * moment.
     */
    private val editor by lazy { preferences.edit() }

    /**
     * Reads fall back to BASE_URL_VALUE until a URL is stored, for example one pushed by
     * FirebaseService.
     */
    var baseUrl: String
        get() = preferences.getString(BASE_URL, BASE_URL_VALUE)
        set(url) {
            editor.putString(BASE_URL, url).apply()
        }

    val introShown: Boolean
        get() = preferences.getBoolean(INTRO_NEW_KEY, false)

    fun setIntroShown() {
        editor.putBoolean(INTRO_NEW_KEY, true).apply()
    }

    var obfuscateString: String?
        get() = preferences.getString(OBFUSCATE_KEY, "")
        set(obfuscate) {
            editor.putString(OBFUSCATE_KEY, obfuscate).apply()
        }

    var country: String
        get() = preferences.getString(COUNTRY_KEY, "")
        set(country) {
            editor.putString(COUNTRY_KEY, country).apply()
        }

    var tos: Boolean
        get() = preferences.getBoolean(TOS_KEY, false)
        set(flag) {
            editor.putBoolean(TOS_KEY, flag).apply()
        }
    /**
     * Unlike the other string properties, this one defaults to null rather than an empty string,
     * so callers can tell that no id was ever saved.
     */
    var userId: String?
        get() = preferences.getString(USER_ID_KEY, null)
        set(id) {
            editor.putString(USER_ID_KEY, id).apply()
        }

    var username: String
        get() = preferences.getString(USERNAME_KEY, "")
        set(username) {
            editor.putString(USERNAME_KEY, username).apply()
        }

    var email: String
        get() = preferences.getString(EMAIL_KEY, "")
        set(email) {
            editor.putString(EMAIL_KEY, email).apply()
        }


    /**
     * Both setFlag overloads write FLAG_KEY, so the stored value is an Int or a String depending
     * on which overload was called last.
     */
    fun setFlag(flag: Int) {
        editor.putInt(FLAG_KEY, flag).apply()
    }

    fun setFlag(flag: String) {
        editor.putString(FLAG_KEY, flag).apply()
    }

    var ip: String
        get() = preferences.getString(IP_KEY, "")
        set(ip) {
            editor.putString(IP_KEY, ip).apply()
        }

    var port: String
        get() = preferences.getString(PORT_KEY, "")
        set(port) {
            editor.putString(PORT_KEY, port).apply()
        }

    /**
     * Reads FLAG_KEY as an Int with a default of 0, matching the Int overload of setFlag.
     */
    val flagRes: Int
        get() = preferences.getInt(FLAG_KEY, 0)

    val flagUrl: String?
        get() = preferences.getString(FLAG_KEY, "")

    var password: String
        get() = preferences.getString(PASSWORD_KEY, "")
        set(password) {
            editor.putString(PASSWORD_KEY, password).apply()
        }

    var token: String
        get() = preferences.getString(API_TOKEN, "")
        set(token) {
            editor.putString(API_TOKEN, token).apply()
        }

    /**
     * Both counters start at 0 and change only when a caller assigns a new value; nothing here
     * increments them.
     */
    var connectedTimesWithoutLogin: Int
        get() = preferences.getInt(CONNECTED_TIMES_WITHOUT_LOGIN, 0)
        set(count) {
            editor.putInt(CONNECTED_TIMES_WITHOUT_LOGIN, count).apply()
        }


    var connectedTimesWithoutAd: Int
        get() = preferences.getInt(CONNECTED_TIMES_WITHOUT_AD, 0)
        set(count) {
            editor.putInt(CONNECTED_TIMES_WITHOUT_AD, count).apply()
        }

    /**
     * Builds a new set without pkg from the current one and writes it back; if pkg is absent, the
     * same contents are stored again.
     */
    fun removeAllowedApp(pkg: String) {
        val allowedApps = allowedApps
        editor.putStringSet(ALLOWED_APPS, allowedApps.minus(pkg)).apply()
    }

    /**
     * Adding a package already in the set leaves it unchanged, since a set keeps no duplicates.
     */
    fun setAllowedApp(pkg: String) {
        val allowedApps = allowedApps
        editor.putStringSet(ALLOWED_APPS, allowedApps.plus(pkg)).apply()
    }

    /**
     * Returns an empty set when nothing is stored, so callers never receive null.
     */
    val allowedApps: Set<String>
        get() = preferences.getStringSet(ALLOWED_APPS, setOf()) ?: setOf()

    fun removeToken() {
        editor.remove(API_TOKEN).apply()
    }

    companion object {

        private lateinit var instance: SharedPrefHelper

        @JvmStatic
        fun getInstance(
            context: Context
        ): SharedPrefHelper {
            // The first caller's context builds the instance, and every later call returns it,
            // ignoring the context passed in.
            if (!::instance.isInitialized)
                instance = SharedPrefHelper(context)
            return instance
        }

    }

}
