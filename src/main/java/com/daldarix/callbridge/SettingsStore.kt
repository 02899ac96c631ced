/*
 * Persists the bridge's settings in a private SharedPreferences file named "callbridge" and
 * exposes each one as a property whose getter reads with a default and whose setter writes back.
 * init must run before any property is touched, because prefs is lateinit and earlier access
 * throws. Most string setters trim their input, while passwords and the whitelist and DNC text are
 * stored as given. Helper functions turn the free-form list text into normalized collections.
 */
package com.daldarix.callbridge

import android.content.Context
import android.content.SharedPreferences

/**
 * All configurable settings in one place: SIP server/port/transport/
 * credentials/auth ID, STUN/TURN servers, the whitelist, the kill-switch,
 * and the callback URL.
 */
object SettingsStore {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("callbridge", Context.MODE_PRIVATE)
    }

    /**
     * The elvis fallback keeps the result non-null, so callers always get either the stored string
     * or the default.
     */
    private fun s(key: String, def: String = ""): String = prefs.getString(key, def) ?: def
    private fun b(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)
    private fun i(key: String, def: Int): Int = prefs.getInt(key, def)

    /**
     * Each write opens its own editor and applies it asynchronously, so setting several properties
     * produces several separate commits.
     */
    private fun w(key: String, v: String) = prefs.edit().putString(key, v).apply()
    private fun wb(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()
    private fun wi(key: String, v: Int) = prefs.edit().putInt(key, v).apply()

    // --- SIP / registration ---
    var sipServer: String
        get() = s("sipServer"); set(v) = w("sipServer", v.trim())
    var sipPort: String
        get() = s("sipPort", "5060"); set(v) = w("sipPort", v.trim())
    var sipUsername: String
        get() = s("sipUsername"); set(v) = w("sipUsername", v.trim())
    var sipPassword: String
        get() = s("sipPassword"); set(v) = w("sipPassword", v)
    var sipAuthId: String
        get() = s("sipAuthId"); set(v) = w("sipAuthId", v.trim())
    /** Stored upper-cased. */
    var sipTransport: String
        get() = s("sipTransport", "UDP"); set(v) = w("sipTransport", v.trim().uppercase())

    // --- ICE / media NAT traversal ---
    var stunServer: String
        get() = s("stunServer"); set(v) = w("stunServer", v.trim())
    var turnServer: String
        get() = s("turnServer"); set(v) = w("turnServer", v.trim())
    var turnUsername: String
        get() = s("turnUsername"); set(v) = w("turnUsername", v.trim())
    var turnPassword: String
        get() = s("turnPassword"); set(v) = w("turnPassword", v)

    // --- Safety ---
    /** Whitelist entries separated by commas, spaces, semicolons or newlines. */
    var whitelist: String
        get() = s("whitelist"); set(v) = w("whitelist", v)
    /** Do-not-call list, one number per line. */
    var dncList: String
        get() = s("dncList"); set(v) = w("dncList", v)
    /** Global kill-switch. */
    var killSwitch: Boolean
        get() = b("killSwitch", false); set(v) = wb("killSwitch", v)
    var requireConsent: Boolean
        get() = b("requireConsent", true); set(v) = wb("requireConsent", v)
    /** Enforce the hoursStart..hoursEnd calling-hours window. */
    var enforceHours: Boolean
        get() = b("enforceHours", true); set(v) = wb("enforceHours", v)
    var hoursStart: Int
        get() = i("hoursStart", 8); set(v) = wi("hoursStart", v)
    var hoursEnd: Int
        get() = i("hoursEnd", 21); set(v) = wi("hoursEnd", v)

    // --- Routing ---
    /** Output gain, 0-100. */
    var outputGain: Int
        get() = i("outputGain", 70); set(v) = wi("outputGain", v.coerceIn(0, 100))
    /** Default callback URL for outcome reports. */
    var defaultCallbackUrl: String
        get() = s("defaultCallbackUrl"); set(v) = w("defaultCallbackUrl", v.trim())

    /**
     * Splitting on every separator leaves empty pieces where separators repeat, and the filter
     * drops them, so "A, b;;C\n" yields ["a", "b", "c"].
     */
    fun whitelistEntries(): List<String> =
        whitelist.split(',', ' ', '\n', ';').map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /**
     * Lines for which NumberGate.normalize returns null are dropped, and the set collapses
     * duplicates that normalize to the same number.
     */
    fun dncNumbers(): Set<String> =
        dncList.lines().mapNotNull { NumberGate.normalize(it) }.toSet()

    /**
     * Port and transport have defaults and the password may be empty, so only the server and
     * username decide this check.
     */
    fun sipConfigured(): Boolean =
        sipServer.isNotBlank() && sipUsername.isNotBlank()
}
