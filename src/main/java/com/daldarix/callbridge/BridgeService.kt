/*
 * Runs a long-lived foreground service that registers one SIP account with the Linphone core. It
 * accepts an incoming SIP call, checks its target number through NumberGate, then places a
 * cellular call to that number through TelecomManager and holds both legs until one of them ends.
 * Control arrives through two listeners: coreListener for SIP registration and call states, and
 * telephonyCallback for cellular call states. Both lead into finishBridge, which ends the other
 * leg, reports the outcome once and resets the per-call state. The bridging flag, activeCall and
 * the fields filled in by handleIncoming are the shared state that keeps one bridge at a time.
 */
package com.daldarix.callbridge

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.telecom.TelecomManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * The bridge. Foreground service that runs the whole pipeline:
 *   SIP register -> engine INVITE -> number gate -> cellular dial -> media bridge
 *   -> hangup on either leg -> outcome report -> reset, listening again.
 *
 * One bridge at a time: an incoming call while bridging is declined as busy.
 *
 * SIP audio is pinned to the USB (or headset) device; the cellular call uses
 * normal routing.
 */
class BridgeService : Service() {

    /**
     * Stays null until startSip builds a core; pinUsbDevices returns early while it is null, and
     * onDestroy only stops it if it was set.
     */
    private var core: Core? = null
    private var account: Account? = null
    /**
     * The SIP call accepted for the current bridge. The end-state handler acts only on a call
     * equal to this one, so End or Released events for declined calls are ignored; finishBridge
     * clears it.
     */
    private var activeCall: Call? = null

    /**
     * Read and written from both the SIP and the telephony listeners. finishBridge sets it false
     * first, so whichever leg's end event comes second finds it false and does nothing.
     */
    @Volatile private var bridging = false
    /**
     * Tracks whether the device went OFFHOOK. An IDLE state ends the bridge only if this was true,
     * so an IDLE reported before the dial goes offhook does not tear the bridge down.
     */
    @Volatile private var cellularOffhook = false
    /**
     * Reset to false for each new bridge; it chooses between "answered" and "no_answer" or
     * "ended_by_engine" when the bridge finishes.
     */
    @Volatile private var cellularAnswered = false

    // Current call context (set on incoming call)
    private var callId = ""
    /**
     * leadId and callbackUrl come straight from engine headers and may be null; they are passed
     * unchanged to OutcomeReporter.
     */
    private var leadId: String? = null
    private var callbackUrl: String? = null
    private var target: String? = null
    /**
     * Set when the gate runs, before the accept or decline, so every reported outcome measures
     * from gate time.
     */
    private var startedAtMs = 0L
    /**
     * Guards the single outcome report per bridged call; handleIncoming resets it and finishBridge
     * sets it.
     */
    private var outcomeSent = false

    /**
     * Both locks are held only while a bridge is active: taken in handleIncoming and released in
     * finishBridge or onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // ---- lifecycle ------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        // Goes first so the service is in the foreground before the slower audio, telephony and
        // SIP setup runs.
        startForegroundWithNotification()
        BridgeState.serviceRunning = true
        BridgeState.poke()
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // A null handler delivers device events on the main looper.
        audio.registerAudioDeviceCallback(audioDeviceCallback, null)
        // Sets the USB status once at startup; later plug and unplug events reach refreshUsb
        // through audioDeviceCallback.
        refreshUsb()
        registerTelephony()
        startSip()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again; the intent itself is never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        LogBus.log("APP", "bridge service stopping")
        // Each teardown step has its own runCatching, so one failing call cannot skip the lock
        // release and the BridgeState reset below.
        runCatching { activeCall?.terminate() }
        runCatching { core?.stop() }
        runCatching {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            tm.unregisterTelephonyCallback(telephonyCallback)
        }
        runCatching { (getSystemService(AUDIO_SERVICE) as AudioManager).unregisterAudioDeviceCallback(audioDeviceCallback) }
        releaseLocks()
        BridgeState.serviceRunning = false
        BridgeState.sipStatus = "Not started"
        BridgeState.callStatus = "Idle"
        BridgeState.poke()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- SIP ------------------------------------------------------------

    private fun startSip() {
        // Without a server and username, no core is created and the service keeps running without
        // SIP; new settings take effect only when the service is created again.
        if (!SettingsStore.sipConfigured()) {
            BridgeState.sipStatus = "Not configured"
            LogBus.log("SIP", "SIP server/username blank - fill Settings, then restart the bridge")
            BridgeState.poke()
            return
        }
        runCatching {
            val factory = Factory.instance()
            val c = factory.createCore(null, null, applicationContext)
            core = c
            c.addListener(coreListener)

            // No echo/NS processing; keep codecs we care about
            runCatching { c.echoCancellationEnabled = false }
            runCatching { c.echoLimiterEnabled = false }
            runCatching {
                c.config.setBool("sound", "agc", false)
                c.config.setBool("sound", "noise_suppression", false)
                c.config.setBool("sound", "echo_canceller", false)
            }
            // Case-insensitive filter: only PCMU, PCMA and opus stay enabled, and every other
            // payload type is disabled.
            c.audioPayloadTypes.forEach { pt ->
                val keep = pt.mimeType.equals("PCMU", true) ||
                        pt.mimeType.equals("PCMA", true) ||
                        pt.mimeType.equals("opus", true)
                pt.enable(keep)
                if (keep) LogBus.log("SIP", "codec enabled: ${pt.mimeType}/${pt.clockRate}")
            }
            applyGain(c)

            val server = SettingsStore.sipServer
            // A blank or non-numeric port falls back to 5060.
            val port = SettingsStore.sipPort.toIntOrNull() ?: 5060
            // Any transport value other than "TCP" or "TLS", including blank, gives UDP.
            val transport = when (SettingsStore.sipTransport) {
                "TCP" -> TransportType.Tcp
                "TLS" -> TransportType.Tls
                else -> TransportType.Udp
            }

            val identity = c.interpretUrl("sip:${SettingsStore.sipUsername}@$server")
            // The identity carries the username, while the server address carries host and port,
            // e.g. server H and port 5070 give "sip:H:5070".
            val serverAddr = c.interpretUrl("sip:$server:$port")

            val params = c.createAccountParams()
            params.identityAddress = identity
            params.serverAddress = serverAddr
            params.transport = transport
            params.registerEnabled = true
            // Registration expires after 300 seconds; the core refreshes it while running.
            params.expires = 300

            // NAT traversal for off-LAN engines: ICE with TURN if configured,
            // otherwise ICE with STUN if configured, otherwise none.
            val nat = c.createNatPolicy()
            val stun = SettingsStore.stunServer
            val turn = SettingsStore.turnServer
            // TURN takes priority over STUN when both are set. The TURN host is stored in the
            // policy's stunServer field, which serves both roles.
            if (turn.isNotBlank()) {
                nat.isIceEnabled = true
                nat.isTurnEnabled = true
                nat.stunServer = turn
                LogBus.log("SIP", "NAT: ICE+TURN via $turn")
            } else if (stun.isNotBlank()) {
                nat.isIceEnabled = true
                nat.isStunEnabled = true
                nat.stunServer = stun
                LogBus.log("SIP", "NAT: ICE+STUN via $stun")
            } else {
                LogBus.log("SIP", "NAT: none configured (fine on the same Wi-Fi as the engine)")
            }
            params.natPolicy = nat

            // The auth id falls back to the username when blank, and the credentials are bound to
            // the SIP server domain.
            val authId = SettingsStore.sipAuthId.ifBlank { SettingsStore.sipUsername }
            c.addAuthInfo(
                factory.createAuthInfo(
                    SettingsStore.sipUsername, authId, SettingsStore.sipPassword, null, null, server
                )
            )
            // TURN credentials (when a TURN server is configured) so the relay can auth us.
            if (turn.isNotBlank() && SettingsStore.turnUsername.isNotBlank()) {
                c.addAuthInfo(
                    factory.createAuthInfo(
                        SettingsStore.turnUsername, SettingsStore.turnUsername, SettingsStore.turnPassword,
                        null, null, turn.substringBefore(':')
                    )
                )
            }

            val acc = c.createAccount(params)
            account = acc
            c.addAccount(acc)
            // The account becomes the default before start, so registration begins as soon as the
            // core runs.
            c.defaultAccount = acc
            c.start()

            BridgeState.sipStatus = "Registering..."
            LogBus.log("SIP", "registering ${SettingsStore.sipUsername}@$server:$port/${SettingsStore.sipTransport}")
            BridgeState.poke()
        }.onFailure {
            BridgeState.sipStatus = "Failed: ${it.message}"
            LogBus.log("SIP", "start failed: ${it.message}")
            BridgeState.poke()
        }
    }

    /**
     * Playback gain from the 0..100 "Output gain" setting:
     * 0 -> -24 dB, 80 -> 0 dB, 100 -> +6 dB.
     */
    private fun applyGain(c: Core) {
        val percent = SettingsStore.outputGain
        // Linear map of 30 dB over the 0..100 range; for example 50 gives 0.5 × 30 − 24 = −9 dB.
        val db = (percent / 100f) * 30f - 24f // 0..100 -> -24..+6 dB
        runCatching { c.playbackGainDb = db }
    }

    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core, account: Account, state: RegistrationState, message: String
        ) {
            // Turns each registration state into the text shown as sipStatus; unlisted states fall
            // back to the enum name.
            BridgeState.sipStatus = when (state) {
                RegistrationState.Ok -> "Registered"
                RegistrationState.Progress -> "Registering..."
                RegistrationState.Failed -> "Failed: $message"
                RegistrationState.Cleared -> "Cleared"
                RegistrationState.None -> "Not registered"
                else -> state.name
            }
            LogBus.log("SIP", "registration -> ${BridgeState.sipStatus}")
            BridgeState.poke()
        }

        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            LogBus.log("SIP", "call state -> ${state.name} $message")
            when (state) {
                // IncomingReceived is the only path into handleIncoming.
                Call.State.IncomingReceived -> handleIncoming(call)
                Call.State.StreamsRunning -> {
                    // Re-pin once the streams are up so SIP audio rides the USB device.
                    pinUsbDevices(call)
                    BridgeState.callStatus = "Bridged"
                    BridgeState.poke()
                }
                Call.State.End, Call.State.Error, Call.State.Released -> {
                    // End, Error and Released can all fire for one call; the activeCall check
                    // ignores calls that were declined, and finishBridge's own bridging check
                    // makes repeats do nothing. The SIP leg is already over, so terminateSip is
                    // false and only cellular is hung up.
                    if (bridging && call == activeCall) {
                        LogBus.log("SIP", "SIP leg ended -> hanging up cellular")
                        finishBridge(
                            result = if (cellularAnswered) "answered" else "ended_by_engine",
                            detail = "SIP leg ended ($message)",
                            terminateSip = false
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    // ---- call intake ----------------------------------------------------

    private fun handleIncoming(call: Call) {
        // A second call during a bridge is declined with Busy and does not touch the current
        // call's fields.
        if (bridging) {
            LogBus.log("SIP", "incoming while busy -> declined")
            runCatching { call.decline(Reason.Busy) }
            return
        }

        // Null address parts become empty strings so the whitelist comparison always has strings
        // to work with.
        val remote = call.remoteAddress
        val callerName = remote.username ?: ""
        val callerDomain = remote.domain ?: ""
        val callerUri = remote.asStringUriOnly() ?: ""
        LogBus.log("SIP", "incoming from $callerUri")

        if (!isWhitelisted(callerName, callerDomain, callerUri)) {
            LogBus.log("SIP", "caller not on whitelist -> declined")
            runCatching { call.decline(Reason.Declined) }
            return
        }

        val params = call.remoteParams
        // The target number is the X-Target-Number header when it is not blank, otherwise the user
        // part of the call log's to-address. Each header read is wrapped so that a failure yields
        // null.
        val explicitTarget = runCatching { params?.getCustomHeader("X-Target-Number") }.getOrNull()
        val headerTarget = runCatching { call.callLog?.toAddress?.username }.getOrNull()
        val rawNumber = explicitTarget?.takeIf { it.isNotBlank() } ?: headerTarget
        val consent = runCatching { params?.getCustomHeader("X-Consent") }.getOrNull()
        val state = runCatching { params?.getCustomHeader("X-State") }.getOrNull()
        leadId = runCatching { params?.getCustomHeader("X-Lead-Id") }.getOrNull()
        callbackUrl = runCatching { params?.getCustomHeader("X-Callback-Url") }.getOrNull()
        val engineCallId = runCatching { params?.getCustomHeader("X-Call-Id") }.getOrNull()
        // Uses the engine's X-Call-Id when present, otherwise a random UUID, so every outcome
        // report carries an id.
        callId = engineCallId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

        val gate = NumberGate.check(rawNumber, consent, state)
        LogBus.log("GATE", "target='${rawNumber ?: ""}' -> ${gate.e164 ?: "invalid"} : ${gate.reason}")

        // target is set even for blocked calls, so the blocked report carries the normalized
        // number or null.
        startedAtMs = System.currentTimeMillis()
        target = gate.e164

        // On the blocked path the call is declined and reported as "blocked" at once. bridging is
        // never set, so there is nothing to clean up.
        if (!gate.allowed || gate.e164 == null) {
            runCatching { call.decline(Reason.Declined) }
            OutcomeReporter.report(
                this,
                OutcomeReporter.Outcome(
                    callId = callId, leadId = leadId, target = gate.e164,
                    result = "blocked", detail = gate.reason,
                    startedAtMs = startedAtMs, endedAtMs = System.currentTimeMillis()
                ),
                callbackUrl
            )
            return
        }

        // Accept engine leg and dial cellular
        activeCall = call
        // Bridge state is set before accept and dial so that telephony events fired during the
        // dial already see bridging as true.
        bridging = true
        outcomeSent = false
        cellularAnswered = false
        BridgeState.activeTarget = gate.e164
        BridgeState.activeLeadId = leadId
        BridgeState.callStatus = "Dialing cellular"
        BridgeState.poke()

        // Locks are taken before the SIP leg is accepted so the device and Wi-Fi stay up for the
        // whole call.
        acquireLocks()
        runCatching { call.accept() }.onFailure { LogBus.log("SIP", "accept failed: ${it.message}") }
        pinUsbDevices(call)
        // A failed dial ends the bridge with "failed" and terminates the SIP leg that was just
        // accepted.
        if (!dialCellular(gate.e164)) {
            finishBridge("failed", "cellular dial failed (permission or telecom error)", terminateSip = true)
        }
    }

    private fun isWhitelisted(name: String, domain: String, uri: String): Boolean {
        val entries = SettingsStore.whitelistEntries()
        // An empty whitelist admits every caller.
        if (entries.isEmpty()) {
            LogBus.log("SIP", "whitelist empty -> accepting any caller (set a whitelist in Settings)")
            return true
        }
        // The caller's username, domain, user@domain and full URI are lowercased. An entry matches
        // a form exactly or as a suffix after "." or "@"; for example, entry "lan" matches domain
        // "pbx.lan".
        val who = listOf(name.lowercase(), domain.lowercase(), "$name@$domain".lowercase(), uri.lowercase())
        return entries.any { e -> who.any { it == e || it.endsWith(".$e") || it.endsWith("@$e") } }
    }

    // ---- cellular leg ---------------------------------------------------

    private fun dialCellular(e164: String): Boolean {
        // A missing CALL_PHONE grant returns false without throwing, which leads to the "failed"
        // outcome in handleIncoming.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            LogBus.log("CELL", "CALL_PHONE permission missing")
            return false
        }
        return runCatching {
            val tm = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            // The call is placed as a tel: URI with empty extras; any exception is logged and
            // returns false.
            tm.placeCall(Uri.fromParts("tel", e164, null), Bundle())
            LogBus.log("CELL", "placeCall tel:$e164")
            true
        }.getOrElse {
            LogBus.log("CELL", "placeCall failed: ${it.message}")
            false
        }
    }

    /** Best-effort cellular hangup; if it fails, the cellular leg ends when the far end hangs up. */
    private fun hangupCellular() {
        runCatching {
            val tm = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            // endCall is deprecated; its boolean result is only logged.
            @Suppress("DEPRECATION")
            val ended = tm.endCall()
            LogBus.log("CELL", "endCall -> $ended")
        }.onFailure {
            LogBus.log("CELL", "endCall failed (${it.message}) - cellular leg ends when far end hangs up")
        }
    }

    /**
     * Reports the device-wide call state, not just the call placed here, so any cellular call
     * going offhook or idle affects the bridge flags.
     */
    private val telephonyCallback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    cellularOffhook = true
                    LogBus.log("CELL", "cellular call offhook (dialing/connected)")
                    if (bridging) {
                        BridgeState.callStatus = "Bridged"
                        BridgeState.poke()
                    }
                }
                TelephonyManager.CALL_STATE_RINGING ->
                    LogBus.log("CELL", "cellular ringing (incoming, not bridged)")
                // An IDLE after OFFHOOK means the cellular leg has ended, so the SIP leg is
                // terminated and the outcome reported.
                TelephonyManager.CALL_STATE_IDLE -> {
                    val wasOffhook = cellularOffhook
                    cellularOffhook = false
                    if (bridging && wasOffhook) {
                        LogBus.log("CELL", "cellular call ended -> terminating SIP leg")
                        finishBridge(
                            result = if (cellularAnswered) "answered" else "no_answer",
                            detail = "cellular leg ended",
                            terminateSip = true
                        )
                    }
                }
            }
        }
    }

    private fun registerTelephony() {
        runCatching {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // Callbacks run on the main executor. A registration failure is only logged, and
            // cellular hangups then go unnoticed by the bridge.
            tm.registerTelephonyCallback(mainExecutor, telephonyCallback)
        }.onFailure { LogBus.log("CELL", "telephony callback failed: ${it.message}") }
    }

    // ---- audio routing --------------------------------------------------

    /** Pin SIP audio to the USB (or headset) device; cellular audio is left to normal routing. */
    private fun pinUsbDevices(call: Call) {
        val c = core ?: return
        runCatching {
            // Takes the first GenericUsb or Headset device in the core's list order for both input
            // and output.
            val usb = c.audioDevices.firstOrNull {
                it.type == AudioDevice.Type.GenericUsb || it.type == AudioDevice.Type.Headset
            }
            if (usb != null) {
                call.outputAudioDevice = usb
                call.inputAudioDevice = usb
                LogBus.log("AUDIO", "SIP audio pinned to ${usb.deviceName} (${usb.type})")
            } else {
                LogBus.log("AUDIO", "no USB/headset device in SIP engine list - using defaults")
            }
            // Runs on every pin, including the StreamsRunning re-pin, so the configured gain holds
            // after device changes.
            applyGain(c) // re-assert the gain after params/devices settle
        }.onFailure { LogBus.log("AUDIO", "device pin failed: ${it.message}") }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        // Additions and removals both just recompute the status from scratch.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refreshUsb()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refreshUsb()
    }

    private fun refreshUsb() {
        // A null result shows "Not detected"; otherwise the status shows the device's product
        // name.
        val usb = LoopbackTest.usbAudioDevice(this)
        BridgeState.usbStatus = if (usb != null) "Connected: ${usb.productName}" else "Not detected"
        LogBus.log("USB", BridgeState.usbStatus)
        BridgeState.poke()
    }

    // ---- bridge completion / outcome ------------------------------------

    private fun finishBridge(result: String, detail: String, terminateSip: Boolean) {
        // Makes the method run only once per bridge, whichever leg triggers it first.
        if (!bridging) return
        bridging = false

        // Only the other leg is ended here: terminateSip true hangs up SIP, and false hangs up
        // cellular.
        if (terminateSip) runCatching { activeCall?.terminate() } else hangupCellular()

        // The outcome is sent at most once per bridge, even if finishBridge code paths overlap.
        if (!outcomeSent) {
            outcomeSent = true
            OutcomeReporter.report(
                this,
                OutcomeReporter.Outcome(
                    callId = callId, leadId = leadId, target = target,
                    result = result, detail = detail,
                    startedAtMs = startedAtMs, endedAtMs = System.currentTimeMillis()
                ),
                callbackUrl
            )
        }

        activeCall = null
        releaseLocks()
        BridgeState.callStatus = "Idle"
        BridgeState.activeTarget = null
        BridgeState.activeLeadId = null
        BridgeState.poke()
        LogBus.log("BRIDGE", "finished: $result ($detail)")
    }

    // ---- locks ----------------------------------------------------------

    private fun acquireLocks() {
        runCatching {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The wake lock is not reference-counted, so a single release frees it; the two-hour
            // timeout releases it even if finishBridge never runs.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CaveCallBridge:call").apply {
                setReferenceCounted(false)
                acquire(120 * 60_000L) // hard cap 2h
            }
        }
        runCatching {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // A low-latency Wi-Fi lock, also not reference-counted, for the duration of the
            // bridge.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "CaveCallBridge:call").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseLocks() {
        // Release happens only if held, since the wake lock may already have timed out.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        wifiLock = null
    }

    // ---- foreground notification ----------------------------------------

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id has no further effect, so recreating the service
        // is harmless.
        nm.createNotificationChannel(
            NotificationChannel("callbridge", getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases; tapping the
        // notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, "callbridge")
            .setContentTitle("Cave Call Bridge")
            .setContentText("Bridge armed - waiting for engine calls")
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From Android 14 on, foreground service types must be passed to startForeground;
        // microphone and phone-call cover both legs' audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notification)
        }
    }
}
