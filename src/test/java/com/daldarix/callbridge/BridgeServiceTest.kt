/*
 * Runs BridgeService end to end: the service is started from the screen's button, the linphone
 * stub's FarEnd plays the SIP server and the dialing engine, Robolectric shadows stand in for
 * audio, telecom and telephony, and a loopback HTTP server catches outcome POSTs. Settings and
 * BridgeState are process-wide objects, so setUp fixes the ones every test relies on, and every
 * service built is tracked in running so tearDown can destroy it before the next test starts.
 */
package com.daldarix.callbridge

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Idles the main looper until [done], for work that other threads finish. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 15 seconds; check throws IllegalStateException with "timed out".
    val until = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        // Runs what other threads posted to the main looper, such as runOnUiThread blocks, then
        // sleeps 20 ms so background work can move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * A USB device type, which the linphone stub maps to AudioDevice.Type.GenericUsb.
     */
    private val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
    private val running = mutableListOf<ServiceController<BridgeService>>()
    private val posts = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free loopback port; each request body is queued in posts and
     * answered 200 with no body (length -1).
     */
    private val engine = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            posts.add(ex.requestBody.readBytes().decodeToString())
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        start()
    }
    /**
     * Built from the port actually bound, so it points at this test's server.
     */
    private val callbackUrl = "http://localhost:${engine.address.port}/outcome"
    /**
     * Headers as the engine sends them; the punctuated target checks that the service normalizes
     * it to +15551234567.
     */
    private val headers = mapOf(
        "X-Target-Number" to "(555) 123-4567", "X-Consent" to "yes", "X-State" to "CA",
        "X-Lead-Id" to "L1", "X-Callback-Url" to callbackUrl, "X-Call-Id" to "C1"
    )

    @Before fun setUp() {
        SettingsStore.sipServer = "localhost"
        SettingsStore.sipUsername = "bridge"
        // A 0-24 window keeps the calling-hours check from depending on when the test runs.
        SettingsStore.hoursStart = 0
        SettingsStore.hoursEnd = 24
        // Dialing needs CALL_PHONE and following the cellular call needs READ_PHONE_STATE; one
        // test denies CALL_PHONE later.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
    }

    @After fun tearDown() {
        // Destroying each service still running stops its core, so FarEnd.core starts out null in
        // the next test.
        running.forEach { it.destroy() }
        engine.stop(0)
    }

    /** The screen's start control, then the service that its intent names. */
    private fun startFromScreen(): BridgeService {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.startButton).performClick()
        // Pops the intent Robolectric recorded for startForegroundService; the service is then
        // built from that same intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(BridgeService::class.java.name, intent.component?.className)
        // Only create() is run, so everything these tests check happens in the service's onCreate.
        return Robolectric.buildService(BridgeService::class.java, intent).create().also { running += it }.get()
    }

    /**
     * The default caller is user "engine", which the intake test's whitelist accepts.
     */
    private fun invite(from: String = "sip:engine@localhost") = FarEnd.invite(from, "sip:bridge@localhost", headers)
    /**
     * One JSON object per line; a missing file gives an empty list.
     */
    private fun outcomes() = File(app.filesDir, "outcomes.jsonl").takeIf { it.exists() }?.readLines().orEmpty().map(::JSONObject)

    @Test fun startNotifiesAndSetsUpSipFromSettings() {
        SettingsStore.sipTransport = "tls"
        SettingsStore.stunServer = "stun.localhost"
        SettingsStore.sipAuthId = "auth7"
        SettingsStore.outputGain = 80
        val service = startFromScreen()

        val n = shadowOf(service).lastForegroundNotification
        assertEquals("callbridge", n.channelId)
        assertEquals(app.getString(R.string.service_channel_name),
            app.getSystemService(NotificationManager::class.java).getNotificationChannel("callbridge").name)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        assertTrue(BridgeState.serviceRunning)

        val core = FarEnd.core!!
        // Of the five payload types the core offers, only these three stay enabled.
        assertEquals(listOf("PCMU", "PCMA", "opus"), core.audioPayloadTypes.filter { it.enabled() }.map { it.mimeType })
        // An outputGain of 80 still leaves the SIP playback gain at 0 dB.
        assertEquals(0f, core.playbackGainDb, 0.01f)
        val params = core.defaultAccount!!.params
        assertEquals("sip:bridge@localhost", params.identityAddress?.asStringUriOnly())
        assertEquals("sip:localhost:5060", params.serverAddress?.asStringUriOnly())
        assertEquals(TransportType.Tls, params.transport)
        assertTrue(params.natPolicy!!.isStunEnabled)
        assertEquals("stun.localhost", params.natPolicy!!.stunServer)
        assertEquals("auth7", core.authInfoList.single().userid)

        // Registration states show up as text: Progress is "Registering...", Failed gets the
        // server's message appended, Ok is "Registered".
        assertEquals("Registering...", BridgeState.sipStatus)
        FarEnd.register(RegistrationState.Failed, "403 Forbidden")
        assertEquals("Failed: 403 Forbidden", BridgeState.sipStatus)
        FarEnd.register(RegistrationState.Ok, "")
        assertEquals("Registered", BridgeState.sipStatus)
    }

    @Test fun blankServerLeavesSipNotConfigured() {
        SettingsStore.sipServer = ""
        startFromScreen()
        assertEquals("Not configured", BridgeState.sipStatus)
        // With no server the service creates no core at all.
        assertNull(FarEnd.core)
    }

    @Test fun stopEndsTheCallStopsSipAndUnregisters() {
        startFromScreen()
        val call = invite()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // stopService only records the intent under Robolectric, so the test destroys the
        // controller itself to run onDestroy.
        screen.findViewById<Button>(R.id.stopButton).performClick()
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        running.removeAt(0).destroy()

        assertEquals(Call.State.Released, call.state)
        assertNull(FarEnd.core)
        assertFalse(BridgeState.serviceRunning)
        assertEquals("Not started", BridgeState.sipStatus)
        assertEquals("Idle", BridgeState.callStatus)
        // The USB device is added after shutdown and the status stays "Not detected", so the
        // device watch ended with the service.
        audio.addInputDevice(usb, true)
        assertEquals("Not detected", BridgeState.usbStatus)
    }

    @Test fun usbStatusFollowsTheDevice() {
        startFromScreen()
        assertEquals("Not detected", BridgeState.usbStatus)
        audio.addInputDevice(usb, true)
        assertTrue(BridgeState.usbStatus.startsWith("Connected: "))
        audio.removeInputDevice(usb, true)
        assertEquals("Not detected", BridgeState.usbStatus)
    }

    @Test fun engineCallIsDialedBridgedEndedAndReportedOnce() {
        // Only an output USB device is present, yet the call uses it for both input and output.
        audio.addOutputDevice(usb, false)
        startFromScreen()
        val call = invite()
        assertEquals(Call.State.StreamsRunning, call.state)
        val dialed = telecom.lastOutgoingCall.address
        assertEquals("tel:+15551234567", "${dialed.scheme}:${dialed.schemeSpecificPart}")
        assertEquals(AudioDevice.Type.GenericUsb, call.outputAudioDevice?.type)
        assertEquals(AudioDevice.Type.GenericUsb, call.inputAudioDevice?.type)
        assertEquals("+15551234567", BridgeState.activeTarget)
        // A second invite while a call is bridged is refused with Busy.
        assertEquals(Reason.Busy, invite().reason)

        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // OFFHOOK then IDLE ends the cellular leg; the test expects the SIP call released and the
        // result reported as no_answer.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Call.State.Released, call.state)
        // Waits up to 10 seconds because the POST is sent off the main thread.
        val posted = JSONObject(posts.poll(10, TimeUnit.SECONDS)!!)
        assertEquals(listOf("C1", "L1", "+15551234567", "no_answer"),
            listOf("call_id", "lead_id", "target", "result").map { posted.getString(it) })
        assertEquals(listOf("no_answer"), outcomes().map { it.getString("result") })
        assertEquals("Idle", BridgeState.callStatus)

        // Listening again; this time the engine hangs up first.
        val next = invite()
        assertEquals(Call.State.StreamsRunning, next.state)
        // Hanging up from the SIP side gives ended_by_engine, written locally and posted.
        next.terminate()
        assertEquals(listOf("no_answer", "ended_by_engine"), outcomes().map { it.getString("result") })
        assertEquals("ended_by_engine", JSONObject(posts.poll(10, TimeUnit.SECONDS)!!).getString("result"))
        // No third POST arrives, so each call is reported exactly once.
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test fun intakeDeclinesStrangersBlocksGatedTargetsAndFailsWithoutCallPhone() {
        startFromScreen()
        // A whitelist of "engine" accepts sip:engine@localhost but declines badengine, so it is
        // not a substring match on the user.
        SettingsStore.whitelist = "engine"
        assertEquals(Reason.Declined, invite("sip:intruder@elsewhere").reason)
        assertEquals(Reason.Declined, invite("sip:badengine@elsewhere").reason)
        // Declined callers leave no outcome behind.
        assertTrue(outcomes().isEmpty())

        SettingsStore.killSwitch = true
        assertEquals(Reason.Declined, invite().reason)
        // A kill-switch refusal is still written to the log, as blocked.
        assertEquals("blocked", outcomes().last().getString("result"))

        SettingsStore.killSwitch = false
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        val call = invite()
        // Without CALL_PHONE the engine's call is released, reported as failed, and nothing is
        // dialed.
        assertEquals(Call.State.Released, call.state)
        assertEquals("failed", outcomes().last().getString("result"))
        assertTrue(telecom.allOutgoingCalls.isEmpty())
    }

    @Test fun outcomeGoesToTheDefaultUrlAndStaysLocalWhenThePostFails() {
        SettingsStore.defaultCallbackUrl = callbackUrl
        val o = OutcomeReporter.Outcome("c9", null, "+15551234567", "answered", "done", 0, 61_000)
        // A null URL falls back to the default callback URL from settings.
        OutcomeReporter.report(app, o, null)
        assertEquals("c9", JSONObject(posts.poll(10, TimeUnit.SECONDS)!!).getString("call_id"))

        // The socket is closed when use ends, so the port has nothing listening and the POST
        // fails.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        OutcomeReporter.report(app, o.copy(callId = "c10"), "http://localhost:$closed/outcome")
        waitFor { LogBus.snapshot().any { "POST failed" in it } }
        // Both outcomes are in the local log whether or not their POST succeeded.
        assertEquals(listOf("c9", "c10"), outcomes().map { it.getString("call_id") })
    }
}
