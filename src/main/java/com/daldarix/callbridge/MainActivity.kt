/*
 * Shows and edits the bridge's settings and reflects its state on one screen. Three lists pair
 * each view id with a SettingsStore property, so loading and saving are plain loops over them.
 * Buttons start or stop BridgeService, run LoopbackTest or NumberGate.dryRun, or clear LogBus. The
 * BridgeState and LogBus listeners are added in onCreate and removed in onDestroy, and they redraw
 * from whatever thread they fire on.
 */
package com.daldarix.callbridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

/**
 * The app's screen: bridge status with start/stop, every setting, the loopback self test,
 * the gate dry run, recent outcomes and the live log.
 */
class MainActivity : Activity() {

    /**
     * Each pair joins an EditText id to a String property of SettingsStore; adding a setting needs
     * an entry here and a view of the matching type in the layout.
     */
    private val textSettings = listOf(
        R.id.sipServer to SettingsStore::sipServer,
        R.id.sipPort to SettingsStore::sipPort,
        R.id.sipUsername to SettingsStore::sipUsername,
        R.id.sipPassword to SettingsStore::sipPassword,
        R.id.sipAuthId to SettingsStore::sipAuthId,
        R.id.sipTransport to SettingsStore::sipTransport,
        R.id.stunServer to SettingsStore::stunServer,
        R.id.turnServer to SettingsStore::turnServer,
        R.id.turnUsername to SettingsStore::turnUsername,
        R.id.turnPassword to SettingsStore::turnPassword,
        R.id.whitelist to SettingsStore::whitelist,
        R.id.dncList to SettingsStore::dncList,
        R.id.defaultCallbackUrl to SettingsStore::defaultCallbackUrl,
    )
    private val checkSettings = listOf(
        R.id.killSwitch to SettingsStore::killSwitch,
        R.id.requireConsent to SettingsStore::requireConsent,
        R.id.enforceHours to SettingsStore::enforceHours,
    )
    /**
     * These Int settings are shown as text and parsed on save; the store may still change the
     * value, as ScreenTest saves outputGain 150 and reads back 100.
     */
    private val numberSettings = listOf(
        R.id.hoursStart to SettingsStore::hoursStart,
        R.id.hoursEnd to SettingsStore::hoursEnd,
        R.id.outputGain to SettingsStore::outputGain,
    )

    /** Listeners may fire on any thread; views are only touched on the UI thread. */
    private val stateListener: () -> Unit = { runOnUiThread { drawStatus() } }
    /**
     * Gets the whole current line list each time, so the view is replaced, not appended to.
     */
    private val logListener: (List<String>) -> Unit = { lines -> runOnUiThread { showLog(lines) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The results are not handled here; each feature checks its permission when it runs, as
        // the loopback test does when it reports FAIL without RECORD_AUDIO.
        requestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.POST_NOTIFICATIONS
            ), 1
        )
        // Fills the form before any click handler exists, so the first save writes back what was
        // loaded.
        loadSettings()

        onClick(R.id.startButton) { startForegroundService(Intent(this, BridgeService::class.java)) }
        onClick(R.id.stopButton) { stopService(Intent(this, BridgeService::class.java)) }
        onClick(R.id.saveButton) { saveSettings() }
        onClick(R.id.testButton) {
            // The result callback may come from a worker thread, hence the hop to the UI thread
            // before setting text.
            LoopbackTest.run(this) { r ->
                runOnUiThread {
                    text(R.id.testResult).text =
                        "${if (r.passed) "PASS" else "FAIL"} level=${"%.1f".format(r.levelDb)}dB ${r.detail}"
                }
            }
        }
        onClick(R.id.dryRunButton) {
            // Blank consent or state fields become null, so the dry run treats them like a header
            // that was never sent.
            text(R.id.dryRunResult).text = NumberGate.dryRun(
                field(R.id.dryTarget), field(R.id.dryConsent).ifBlank { null }, field(R.id.dryState).ifBlank { null }
            ).joinToString("\n")
        }
        onClick(R.id.clearLogButton) { LogBus.clear() }

        // The listeners only fire on later changes, so status and log are drawn once by hand right
        // after registering.
        BridgeState.addListener(stateListener)
        LogBus.addListener(logListener)
        drawStatus()
        showLog(LogBus.snapshot())
    }

    override fun onDestroy() {
        // BridgeState and LogBus outlive the activity; without removal they would keep redrawing a
        // destroyed screen, which ScreenTest checks does not happen.
        BridgeState.removeListener(stateListener)
        LogBus.removeListener(logListener)
        super.onDestroy()
    }

    private fun loadSettings() {
        textSettings.forEach { (id, p) -> findViewById<EditText>(id).setText(p.get()) }
        checkSettings.forEach { (id, p) -> findViewById<CheckBox>(id).isChecked = p.get() }
        numberSettings.forEach { (id, p) -> findViewById<EditText>(id).setText(p.get().toString()) }
    }

    /** Number fields left empty or not a number keep the stored value. */
    private fun saveSettings() {
        textSettings.forEach { (id, p) -> p.set(field(id)) }
        checkSettings.forEach { (id, p) -> p.set(findViewById<CheckBox>(id).isChecked) }
        numberSettings.forEach { (id, p) -> field(id).trim().toIntOrNull()?.let { p.set(it) } }
        // Reloading shows the values as the store kept them, for example transport "tcp" comes
        // back as "TCP" and a non-numeric hours field shows the old number.
        loadSettings()
        LogBus.log("APP", "settings saved")
    }

    private fun drawStatus() {
        text(R.id.statusView).text = listOf(
            "Service: ${if (BridgeState.serviceRunning) "running" else "stopped"}",
            "SIP: ${BridgeState.sipStatus}",
            "USB: ${BridgeState.usbStatus}",
            "Call: ${BridgeState.callStatus}",
            "Target: ${BridgeState.activeTarget ?: "-"}",
            "Lead: ${BridgeState.activeLeadId ?: "-"}",
        ).joinToString("\n")
        // The local outcome log is reread on every status redraw, so a new outcome shows up at the
        // next BridgeState change.
        text(R.id.outcomesView).text = OutcomeReporter.readLocalLog(this).joinToString("\n")
    }

    private fun showLog(lines: List<String>) {
        text(R.id.logView).text = lines.joinToString("\n")
    }

    private fun text(id: Int): TextView = findViewById(id)
    private fun field(id: Int): String = findViewById<EditText>(id).text.toString()
    private fun onClick(id: Int, action: () -> Unit) = findViewById<TextView>(id).setOnClickListener { action() }
}
