/*
 * Drives MainActivity under Robolectric through its views: the launcher opening it, settings
 * surviving a reopen, the dry run, the loopback test, the live log, status redraws and the outcome
 * list. Activity, BridgeState and SettingsStore all share state, so a test that changes it resets
 * it in a finally block or leaves values that other tests set for themselves.
 */
package com.daldarix.callbridge

import android.Manifest
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the controller so a test can destroy the activity later.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test fun launcherOpensTheScreenOnTheStartedApp() {
        assertTrue(app is BridgeApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(screen.text(R.id.logView).contains("[APP] Cave Call Bridge started"))
        assertTrue(screen.text(R.id.statusView).contains("SIP: ${BridgeState.sipStatus}"))
    }

    @Test fun settingsAreSavedAndShownOnTheNextOpen() {
        // Each text field gets "v" plus its id; transport, hours and gain get values the store
        // changes or refuses.
        val typed = listOf(
            R.id.sipServer, R.id.sipPort, R.id.sipUsername, R.id.sipPassword, R.id.sipAuthId, R.id.stunServer,
            R.id.turnServer, R.id.turnUsername, R.id.turnPassword, R.id.whitelist, R.id.dncList, R.id.defaultCallbackUrl
        ).associateWith { "v$it" } + mapOf(R.id.sipTransport to "tcp", R.id.hoursStart to "9", R.id.hoursEnd to "x", R.id.outputGain to "150")
        val screen = open().get()
        typed.forEach { (id, v) -> screen.type(id, v) }
        // A click toggles each box, so the saved state is the reverse of what was loaded.
        listOf(R.id.killSwitch, R.id.requireConsent, R.id.enforceHours).forEach { screen.click(it) }
        screen.click(R.id.saveButton)

        val again = open().get()
        // Expected on reopen: transport upper-cased, hoursEnd keeps the stored 21 because "x" is
        // not a number, and gain 150 capped at 100.
        val shown = typed + mapOf(R.id.sipTransport to "TCP", R.id.hoursEnd to "21", R.id.outputGain to "100")
        shown.forEach { (id, v) -> assertEquals(v, again.text(id)) }
        assertEquals(listOf(true, false, false),
            listOf(R.id.killSwitch, R.id.requireConsent, R.id.enforceHours).map { again.findViewById<CheckBox>(it).isChecked })
        assertEquals("v${R.id.sipServer}", SettingsStore.sipServer)
    }

    @Test fun dryRunShowsTheGateSteps() {
        SettingsStore.hoursStart = 0
        SettingsStore.hoursEnd = 24
        val screen = open().get()
        screen.type(R.id.dryTarget, "(555) 123-4567")
        screen.type(R.id.dryConsent, "yes")
        screen.type(R.id.dryState, "CA")
        screen.click(R.id.dryRunButton)
        assertEquals(
            listOf("received: '(555) 123-4567'", "normalized: +15551234567",
                "tel URI that would dial: tel:+15551234567", "verdict: ALLOWED - gate passed"),
            screen.text(R.id.dryRunResult).lines()
        )
    }

    @Test fun loopbackPassesOnAToneAndRefusesWithoutMicOrWhileRunning() {
        val screen = open().get()
        screen.click(R.id.testButton)
        // Without RECORD_AUDIO the test fails at once and reports the -120 dB floor.
        assertEquals("FAIL level=-120.0dB RECORD_AUDIO permission not granted", screen.text(R.id.testResult))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Feeds an 880 Hz sine of amplitude 16000, computed for a 16,000 Hz sample rate, to every
        // AudioRecord read.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) a[offset + i] = (sin(2 * PI * 880 * i / 16000) * 16000).toInt().toShort()
                    return size
                }
            }
        }
        try {
            screen.click(R.id.testButton)
            // A second click while the first test is still recording is refused with "test already
            // running".
            screen.click(R.id.testButton)
            assertTrue(screen.text(R.id.testResult).endsWith("test already running"))
            waitFor { screen.text(R.id.testResult).startsWith("PASS") }
        } finally {
            // Cleared in finally so later tests record the default silence.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test fun loopbackFailsOnSilence() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = open().get()
        screen.click(R.id.testButton)
        // With no source provider the capture is silent, which fails at the -120 dB floor.
        waitFor { screen.text(R.id.testResult).startsWith("FAIL level=-120.0dB captured via") }
    }

    @Test fun logShowsNewLinesAndClears() {
        val screen = open().get()
        LogBus.log("TEST", "hello log")
        // The view updates before any idle because runOnUiThread runs at once when called on the
        // main thread.
        assertTrue(screen.text(R.id.logView).endsWith("[TEST] hello log"))
        screen.click(R.id.clearLogButton)
        assertEquals("", screen.text(R.id.logView))
    }

    @Test fun statusIsRedrawnOnEveryPokeUntilTheScreenCloses() {
        val controller = open()
        try {
            BridgeState.callStatus = "Dialing cellular"
            BridgeState.activeTarget = "+15551234567"
            BridgeState.activeLeadId = "L7"
            BridgeState.poke()
            val shown = controller.get().text(R.id.statusView)
            assertTrue(shown.contains("Call: Dialing cellular\nTarget: +15551234567\nLead: L7"))
            controller.destroy()
            BridgeState.callStatus = "Idle"
            BridgeState.poke()
            // After destroy the listener is gone, so the status keeps its last drawn text.
            assertEquals(shown, controller.get().text(R.id.statusView))
        } finally {
            BridgeState.callStatus = "Idle"
            BridgeState.activeTarget = null
            BridgeState.activeLeadId = null
        }
    }

    @Test fun recentOutcomesAreShownAndRefreshed() {
        val o = OutcomeReporter.Outcome("c14", "L14", "+15551234567", "answered", "done", 0, 1000)
        OutcomeReporter.report(app, o, null)
        val screen = open().get()
        assertTrue(screen.text(R.id.outcomesView).contains("\"call_id\":\"c14\""))
        OutcomeReporter.report(app, o.copy(callId = "c15"), null)
        BridgeState.poke()
        // The poke redraws the status, which rereads the outcome log, now two lines long.
        assertEquals(2, screen.text(R.id.outcomesView).lines().size)
    }
}
