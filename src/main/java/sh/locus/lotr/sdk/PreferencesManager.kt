/*
 * Decodes the caller app's stored JSON into small data classes, one per key, using one shared
 * Gson. Each getter goes through read, which returns null when the key was never stored;
 * getSettings turns that null into a fresh empty map.
 */
package sh.locus.lotr.sdk

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import javax.inject.Inject

/**
 * Reads what the caller app stores in the SDK's SharedPreferences ([NAME]): each value is the JSON
 * of its object under its key.
 */
class PreferencesManager @Inject constructor(context: Context) {

    data class User(val clientId: String, val userId: String)

    data class LastLocation(val timestamp: Long)

    data class ContextParams(
        val authKey: String,
        val userAgent: String,
        val deviceId: String,
        val deviceIdType: String
    )

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * LONG_OR_DOUBLE makes untyped numbers in the settings map come back as Long when they are
     * integral, so {"interval":15} yields 15L and serializes again as 15 rather than 15.0.
     */
    private val gson =
        GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    fun getUser(): User? = read(USER, User::class.java)

    fun getLastLocation(): LastLocation? = read(LAST_LOCATION, LastLocation::class.java)

    fun getContextParams(): ContextParams? = read(CONTEXT_PARAMS, ContextParams::class.java)

    fun getSettings(): MutableMap<String, Any> =
        read(SETTINGS, object : TypeToken<MutableMap<String, Any>>() {}.type) ?: mutableMapOf()

    private fun <T> read(key: String, type: Type): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) }

    companion object {
        const val NAME = "lotr_sdk"
        const val USER = "user"
        const val LAST_LOCATION = "lastLocation"
        const val CONTEXT_PARAMS = "contextParams"
        const val SETTINGS = "settings"
    }
}
