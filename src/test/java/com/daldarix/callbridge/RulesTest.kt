/*
 * Checks the pure rules behind the bridge: how numbers are normalized, the order of the gate's
 * checks, calling hours by the callee's state, how settings parse, the outcome JSON and the log's
 * line cap. SettingsStore is a process-wide object, so each test sets what it relies on, and
 * openHours first widens the calling window to the whole day.
 */
package com.daldarix.callbridge

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun openHours() {
        SettingsStore.hoursStart = 0
        SettingsStore.hoursEnd = 24
    }

    /**
     * Consent defaults to "yes" so most cases reach the later checks; only the reason text is
     * compared.
     */
    private fun reason(target: String?, consent: String? = "yes", state: String? = null) =
        NumberGate.check(target, consent, state).reason

    @Test fun normalizeTakesUrisPunctuationAndUsNumbers() {
        assertEquals("+15551234567", NumberGate.normalize("tel:+1-555-123-4567"))
        assertEquals("+15551234567", NumberGate.normalize("<sip:5551234567@pbx.localhost;user=phone>"))
        // Eleven digits starting with 1 lose the padding and punctuation and become +1 and the ten
        // digits.
        assertEquals("+15551234567", NumberGate.normalize(" 1 (555) 123.4567 "))
        assertEquals("+442071234567", NumberGate.normalize("+44 20 7123 4567"))
        // Six digits, or +1 followed by too few digits, are not accepted as numbers.
        assertNull(NumberGate.normalize("123456"))
        assertNull(NumberGate.normalize("+1234567"))
        assertNull(NumberGate.normalize("sip:front-desk@pbx.localhost"))
    }

    @Test fun gateChecksInOrderKillSwitchNumberConsentDncHours() {
        SettingsStore.killSwitch = true
        // The kill switch is checked first, so even "junk" gets its reason and the verdict carries
        // no number.
        assertEquals(NumberGate.Verdict(false, null, "kill switch is ON"), NumberGate.check("junk", null, null))
        SettingsStore.killSwitch = false
        assertEquals("no valid target number (got 'junk')", reason("junk", consent = null))

        // DNC entries are normalized, so "(555) 123-4567" blocks tel:+15551234567; the line that
        // is not a number is ignored.
        SettingsStore.dncList = "(555) 123-4567\nnot a number"
        assertEquals("consent header missing or not 'yes' (X-Consent=no)", reason("5551234567", consent = "no"))
        // " YES " passes consent, so the value is trimmed and compared without case before the DNC
        // check fails the call.
        assertEquals("number is on the do-not-call list", reason("tel:+15551234567", consent = " YES "))
        // "1" is also accepted as consent.
        assertEquals("gate passed", reason("5559990000", consent = "1"))
        SettingsStore.requireConsent = false
        assertEquals("gate passed", reason("5559990000", consent = null))
    }

    @Test fun callingHoursAreTheCalleesStateTimeAndCapOregonAtEightPm() {
        // Starts the window at the current Los Angeles hour and ends it two hours later, so a WA
        // callee is inside it and a NY callee, three hours ahead, is outside.
        SettingsStore.hoursStart = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles")).get(Calendar.HOUR_OF_DAY)
        SettingsStore.hoursEnd = SettingsStore.hoursStart + 2
        assertEquals("gate passed", reason("5559990000", state = "WA"))
        assertEquals(true, reason("2125550100", state = "NY").startsWith("outside legal calling hours"))
        SettingsStore.hoursStart = 24
        SettingsStore.hoursEnd = 23
        // A 24-23 window admits no hour, and the reason quotes the window as set.
        assertEquals(true, reason("5559990000", state = "CA").startsWith("outside legal calling hours (24:00-23:00 local"))
        // For Oregon the end is capped at 20:00; " or " is trimmed and matched without case.
        assertEquals(true, reason("5559990000", state = " or ").startsWith("outside legal calling hours (24:00-20:00 local"))
        SettingsStore.enforceHours = false
        assertEquals("gate passed", reason("5559990000", state = "OR"))
    }

    @Test fun settingsParseListsAndNormalizeValues() {
        SettingsStore.whitelist = "Engine@PBX.localhost, dialer;\n  other "
        // Entries split on commas, semicolons and newlines, are trimmed and lowercased, and blank
        // ones are dropped.
        assertEquals(listOf("engine@pbx.localhost", "dialer", "other"), SettingsStore.whitelistEntries())
        SettingsStore.dncList = "555-123-4567\n+1 555 123 4567\n\nabc"
        // Both spellings normalize to the same number and collapse into one entry; "abc" and the
        // blank line are dropped.
        assertEquals(setOf("+15551234567"), SettingsStore.dncNumbers())
        SettingsStore.sipTransport = " tls "
        assertEquals("TLS", SettingsStore.sipTransport)
        SettingsStore.outputGain = -5
        // A negative gain is stored as 0.
        assertEquals(0, SettingsStore.outputGain)
    }

    @Test fun outcomeJsonKeepsNullsAndWholeSeconds() {
        val json = OutcomeReporter.toJson(OutcomeReporter.Outcome("c1", null, null, "blocked", "d", 10_000, 11_999))
        assertEquals(JSONObject.NULL, json.get("lead_id"))
        assertEquals(JSONObject.NULL, json.get("target"))
        // 11,999 - 10,000 = 1,999 ms, which truncates to 1 whole second.
        assertEquals(1, json.getInt("duration_s"))
        // An end before the start gives 0, not a negative duration.
        assertEquals(0, OutcomeReporter.toJson(OutcomeReporter.Outcome("c2", null, null, "x", "d", 5_000, 1_000)).getInt("duration_s"))
    }

    @Test fun logKeepsTheLatest400Lines() {
        LogBus.clear()
        repeat(405) { LogBus.log("T", "line $it") }
        val lines = LogBus.snapshot()
        assertEquals(400, lines.size)
        assertEquals(true, lines.first().endsWith("line 5"))
    }
}
