package com.f5.versafe

import android.content.Context

private const val PREFERENCE_URL_ALIAS = "2967AEC32BDB3FDC3CE6BE346243FB32B0575F701C468006807EA3BB981CF3FE"

/**
 * Store connection preferences (host, use SSL).
 * @param context A Context object.
 * @param host A string representing the host to connect to.
 * @param useSSL A boolean indicating whether SSL should be used.
 * @return false if storing failed.
 */
internal fun storeConnectionPreferences(context: Context,
                                host: String,
                                useSSL: Boolean): Boolean {
    // Stored as host, newline, then "true" or "false", e.g. "example.com\ntrue".
    val preferenceString = String.format("%s\n%b",
                    host, useSSL)
    return storeString(context, preferenceString, PREFERENCE_URL_ALIAS)
}

/**
 * Load the host and use SSL preferences previously stored by storeConnectionPreferences().
 * @param context A Context object.
 * @return The preferences as a Pair 2-tuple.
 * **The first element** is a string **representing the host**, and
 * the second element is a boolean indicating whether SSL should be used.
 */
internal fun loadConnectionPreferences(context: Context): Pair<String, Boolean> {
    val preferencesString = getString(context, PREFERENCE_URL_ALIAS)

    if (preferencesString != null) {
        val connectionSettings = preferencesString.split("\n")

        // Exactly two parts are required. A host containing a newline splits into more parts and
        // fails here.
        return if (connectionSettings.size == 2) {
            // toBoolean() is true only for "true" in any case. Anything else gives false.
            Pair(connectionSettings[0], connectionSettings[1].toBoolean())
        } else {
            throw Exception("loadConnectionPreferences failed. array size is ${connectionSettings.size}")
        }
    }

    // A missing entry throws instead of returning a default.
    throw Exception("loadConnectionPreferences failed. preferences is null")
}
