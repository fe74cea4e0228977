/*
 * Keeps session state in one private SharedPreferences file: tokens are encrypted with
 * OfflineAudioCipher and Base64-encoded before storage, while URLs, the device id and radio
 * settings are stored as plain values. Callers save tokens after a login, refresh or resume and
 * read them back decrypted; clear drops only the tokens and their expiry, so the device id, URLs
 * and settings stay.
 */
package com.example.pttradio.data

import android.content.Context
import android.util.Base64
import java.util.UUID

/**
 * Session tokens (encrypted with the keystore key), server URLs, this device's id and the radio
 * settings that survive restarts.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("ptt-radio-session", Context.MODE_PRIVATE)

    /**
     * Generated and written once on first use; every later instance reads the stored value.
     */
    val deviceId: String = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    val apiUrl: String get() = prefs.getString("apiUrl", "")!!
    val mainApiUrl: String get() = prefs.getString("mainApiUrl", "")!!

    /**
     * Surrounding spaces and trailing slashes are removed, so " host/api// " is stored as
     * "host/api".
     */
    fun setApiUrl(url: String) = prefs.edit().putString("apiUrl", url.trim().trimEnd('/')).apply()

    fun setMainApiUrl(url: String) = prefs.edit().putString("mainApiUrl", url.trim().trimEnd('/')).apply()

    fun accessToken(): String? = secret("accessToken")

    fun refreshToken(): String? = secret("refreshToken")

    /**
     * The expiry is stored as an absolute time: expiresInSeconds 3600 stores now plus 3,600,000
     * ms, and the Long multiply keeps large values from overflowing Int.
     */
    fun save(accessToken: String, refreshToken: String, expiresInSeconds: Int) {
        prefs.edit()
            .putString("accessToken", seal(accessToken))
            .putString("refreshToken", seal(refreshToken))
            .putLong("expiresAtMillis", System.currentTimeMillis() + expiresInSeconds * 1000L)
            .apply()
    }

    /**
     * True only when a token exists and its remaining time is at most the given seconds; a missing
     * expiry reads as 0, so a stored token then counts as expiring.
     */
    fun accessTokenExpiresWithin(seconds: Int): Boolean =
        accessToken() != null && prefs.getLong("expiresAtMillis", 0L) - System.currentTimeMillis() <= seconds * 1000L

    fun clear() = prefs.edit().remove("accessToken").remove("refreshToken").remove("expiresAtMillis").apply()

    var audioRouteId: String?
        get() = prefs.getString("audioRouteId", null)
        set(value) = prefs.edit().putString("audioRouteId", value).apply()

    var volumeKeyPttEnabled: Boolean
        get() = prefs.getBoolean("volumeKeyPttEnabled", false)
        set(value) = prefs.edit().putBoolean("volumeKeyPttEnabled", value).apply()

    var headsetPttEnabled: Boolean
        get() = prefs.getBoolean("headsetPttEnabled", false)
        set(value) = prefs.edit().putBoolean("headsetPttEnabled", value).apply()

    var ruggedPttKeyCode: Int?
        get() = prefs.getInt("ruggedPttKeyCode", -1).takeIf { it >= 0 }
        set(value) = prefs.edit().putInt("ruggedPttKeyCode", value ?: -1).apply()

    private fun secret(name: String): String? =
        prefs.getString(name, null)?.let { String(OfflineAudioCipher.decrypt(Base64.decode(it, Base64.NO_WRAP))) }

    private fun seal(value: String): String = Base64.encodeToString(OfflineAudioCipher.encrypt(value.toByteArray()), Base64.NO_WRAP)
}
