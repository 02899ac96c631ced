package com.daldarix.callbridge

import java.util.Calendar
import java.util.TimeZone

/**
 * Call gate: E.164-only numbers, DNC list, consent flag, kill switch and
 * calling hours (capped at 8pm for Oregon).
 */
object NumberGate {
    data class Verdict(val allowed: Boolean, val e164: String?, val reason: String)

    /**
     * A plus sign, a non-zero first digit, then 8 to 15 digits in total.
     */
    private val E164 = Regex("""^\+[1-9]\d{7,14}$""")

    /** Main time zone of each US state (X-State); other or absent states use America/Denver. */
    private val STATE_ZONES = mapOf(
        "America/New_York" to "CT DC DE FL GA IN KY MA MD ME MI NC NH NJ NY OH PA RI SC VA VT WV",
        "America/Chicago" to "AL AR IA IL KS LA MN MO MS ND NE OK SD TN TX WI",
        "America/Denver" to "CO ID MT NM UT WY",
        "America/Phoenix" to "AZ",
        "America/Los_Angeles" to "CA NV OR WA",
        "America/Anchorage" to "AK",
        "Pacific/Honolulu" to "HI",
    ).flatMap { (zone, states) -> states.split(' ').map { it to zone } }.toMap()

    /**
     * Normalize whatever arrives (tel: URI, sip: URI, E.164, a bare US number)
     * into E.164, or null. US assumptions only apply to 10/11-digit numbers.
     */
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var s = raw.trim()
            .removePrefix("sip:")
            .removePrefix("tel:")
            .trim('<', '>', '"')
        // Drops the host part of a SIP URI and any URI parameters.
        if (s.contains('@')) s = s.substringBefore('@')
        if (s.contains(';')) s = s.substringBefore(';')
        // Spaces, dashes and parentheses are dropped; only digits remain.
        val digits = s.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        val normalized = when {
            s.startsWith("+") -> "+$digits"
            // "(555) 123-4567" becomes "+15551234567".
            digits.length == 10 -> "+1$digits"
            digits.length == 11 && digits.startsWith("1") -> "+$digits"
            // Seven-digit results such as "+1234567" still fail the E.164 check below.
            digits.length in 7..15 -> "+$digits"
            else -> return null
        }
        return if (E164.matches(normalized)) normalized else null
    }

    /**
     * Full gate. [consentHeader] is the value of the X-Consent header; when
     * SettingsStore requires consent it must be "yes", "true" or "1".
     */
    fun check(rawTarget: String?, consentHeader: String?, stateHeader: String?): Verdict {
        // Checked before parsing, so even an invalid target reports the kill switch and e164 is
        // null.
        if (SettingsStore.killSwitch) {
            return Verdict(false, null, "kill switch is ON")
        }
        val e164 = normalize(rawTarget)
            ?: return Verdict(false, null, "no valid target number (got '${rawTarget ?: ""}')")

        if (SettingsStore.requireConsent) {
            // Trimmed and case-insensitive, so " YES " passes.
            val consent = consentHeader?.trim()?.lowercase()
            if (consent != "yes" && consent != "true" && consent != "1") {
                return Verdict(false, e164, "consent header missing or not 'yes' (X-Consent=${consentHeader ?: "absent"})")
            }
        }
        // Membership uses the normalized form, so only list entries stored as E.164 can match.
        if (e164 in SettingsStore.dncNumbers()) {
            return Verdict(false, e164, "number is on the do-not-call list")
        }
        if (SettingsStore.enforceHours) {
            // The hour is read in the callee's local time, from the state header.
            val state = stateHeader?.trim()?.uppercase()
            val now = Calendar.getInstance(TimeZone.getTimeZone(STATE_ZONES[state] ?: "America/Denver"))
            val hour = now.get(Calendar.HOUR_OF_DAY)
            val start = SettingsStore.hoursStart
            val end = when (state) {
                "OR" -> minOf(SettingsStore.hoursEnd, 20) // Oregon: cap at 8pm
                else -> SettingsStore.hoursEnd
            }
            // The start hour is inclusive and the end hour exclusive: with 8 and 20, 19:59 passes
            // and 20:00 is blocked.
            if (hour < start || hour >= end) {
                return Verdict(false, e164, "outside legal calling hours (${start}:00-${end}:00 local, now ${hour}:00)")
            }
        }
        return Verdict(true, e164, "gate passed")
    }

    /**
     * Dry-run detail: the received value, the normalized number, the tel URI
     * that would be dialed and the gate verdict.
     */
    fun dryRun(rawTarget: String?, consentHeader: String?, stateHeader: String?): List<String> {
        val out = mutableListOf<String>()
        out += "received: '${rawTarget ?: ""}'"
        val e164 = normalize(rawTarget)
        out += if (e164 != null) "normalized: $e164" else "normalized: FAILED"
        // Invalid numbers return here without running check, so the kill switch is not reported.
        if (e164 == null) {
            out += "verdict: BLOCKED - invalid number"
            return out
        }
        out += "tel URI that would dial: tel:$e164"
        // Applies the same gates as a real call but dials nothing.
        val v = check(rawTarget, consentHeader, stateHeader)
        out += "verdict: ${if (v.allowed) "ALLOWED" else "BLOCKED"} - ${v.reason}"
        return out
    }
}
