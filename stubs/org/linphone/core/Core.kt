/*
 * Stand-in for the linphone SDK (org.linphone.core): the SDK is served only by its maker's
 * repository and is a whole VoIP engine (SIP stack, media streams, audio devices) that is not
 * rebuilt here. It keeps in memory what the app sets up and reports registration and call states
 * to the listeners, on the caller's thread; no SIP message or audio leaves the process.
 * FarEnd, beside it, plays the SIP server and the dialing engine.
 */
package org.linphone.core

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.util.concurrent.CopyOnWriteArrayList

class Factory private constructor() {
    /** Started cores that are not stopped yet, newest last. */
    internal val cores = CopyOnWriteArrayList<Core>()

    /**
     * Both config arguments are ignored; linphone's Factory reads them as configuration files.
     */
    fun createCore(config: String?, factoryConfig: String?, context: Any?): Core = Core(context as Context)

    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?
    ) = AuthInfo(username, userid, passwd, ha1, realm, domain)

    companion object {
        private val factory = Factory()
        @JvmStatic fun instance(): Factory = factory
    }
}

class Core internal constructor(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    private val calls = CopyOnWriteArrayList<Call>()

    val config = Config()
    var echoCancellationEnabled = true
    var echoLimiterEnabled = true
    var playbackGainDb = 0f
    val audioPayloadTypes = arrayOf(
        PayloadType("PCMU", 8000), PayloadType("PCMA", 8000), PayloadType("opus", 48000),
        PayloadType("speex", 16000), PayloadType("G722", 8000)
    )
    val authInfoList = CopyOnWriteArrayList<AuthInfo>()
    private val accounts = CopyOnWriteArrayList<Account>()
    var defaultAccount: Account? = null

    /** The sound devices that Android's AudioManager reports, inputs and outputs. */
    val audioDevices: Array<AudioDevice>
        get() = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_ALL).map { AudioDevice(it) }.toTypedArray()

    fun addListener(listener: CoreListenerStub) { listeners.add(listener) }
    fun interpretUrl(url: String): Address? = Address.parse(url)
    fun createAccountParams() = AccountParams()
    fun createNatPolicy() = NatPolicy()
    fun addAuthInfo(info: AuthInfo) { authInfoList.add(info) }
    fun createAccount(params: AccountParams) = Account(params)
    fun addAccount(account: Account) { accounts.add(account) }

    /** The default account's REGISTER goes out: Progress until the server answers. */
    fun start() {
        Factory.instance().cores.addIfAbsent(this)
        // Only a Progress report reaches the listeners; linphone sends a REGISTER and reports the
        // server's answer itself.
        defaultAccount?.takeIf { it.params.registerEnabled }?.let { registration(RegistrationState.Progress, "") }
    }

    fun stop() {
        calls.forEach { it.terminate() }
        Factory.instance().cores.remove(this)
    }

    internal fun registration(state: RegistrationState, message: String) {
        val account = defaultAccount ?: return
        listeners.forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
    }

    internal fun incoming(from: String, to: String, headers: Map<String, String>): Call {
        val call = Call(this, requireNotNull(Address.parse(from)) { "bad From: $from" }, CallParams(headers), CallLog(Address.parse(to)))
        calls.add(call)
        changed(call, Call.State.IncomingReceived, "")
        return call
    }

    internal fun changed(call: Call, state: Call.State, message: String) {
        if (state == Call.State.Released) calls.remove(call)
        listeners.forEach { it.onCallStateChanged(this, call, state, message) }
    }
}

class Config internal constructor() {
    private val values = HashMap<String, Boolean>()
    /**
     * Values are stored but never read, so no key changes what this stub does, unlike linphone's
     * Config.
     */
    fun setBool(section: String, key: String, value: Boolean) { values["$section/$key"] = value }
}

class PayloadType internal constructor(val mimeType: String, val clockRate: Int) {
    private var on = true
    fun enable(enabled: Boolean) { on = enabled }
    fun enabled(): Boolean = on
}

/** A SIP address "sip:user@host[:port]". */
class Address internal constructor(val username: String?, val domain: String, private val port: Int) {
    fun asStringUriOnly(): String = "sip:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "")

    internal companion object {
        fun parse(uri: String): Address? {
            val rest = uri.trim().removePrefix("sip:").substringBefore(';')
            val hostPort = rest.substringAfter('@')
            if (hostPort.isBlank()) return null
            return Address(
                rest.substringBefore('@', "").ifEmpty { null },
                hostPort.substringBefore(':'), hostPort.substringAfter(':', "").toIntOrNull() ?: 0
            )
        }
    }
}

class AuthInfo internal constructor(
    val username: String, val userid: String?, val password: String?, val ha1: String?, val realm: String?, val domain: String?
)

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var transport = TransportType.Udp
    var registerEnabled = false
    var expires = 3600
    var natPolicy: NatPolicy? = null
}

class Account internal constructor(val params: AccountParams)

class NatPolicy internal constructor() {
    var isIceEnabled = false
    var isStunEnabled = false
    var isTurnEnabled = false
    var stunServer: String? = null
}

class AudioDevice internal constructor(info: AudioDeviceInfo) {
    enum class Type { Unknown, GenericUsb, Headset }

    val deviceName: String = info.productName?.toString() ?: ""
    val type = when (info.type) {
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY -> Type.GenericUsb
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> Type.Headset
        else -> Type.Unknown
    }
}

class CallParams internal constructor(private val headers: Map<String, String>) {
    /** SIP header names are case-insensitive. */
    fun getCustomHeader(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

class CallLog internal constructor(val toAddress: Address?)

class Call internal constructor(
    private val core: Core, val remoteAddress: Address, val remoteParams: CallParams?, val callLog: CallLog?
) {
    enum class State { IncomingReceived, Connected, StreamsRunning, End, Error, Released }

    var state = State.IncomingReceived
        private set
    /** Why the call was declined, as the far end sees it. */
    var reason: Reason? = null
        private set
    var inputAudioDevice: AudioDevice? = null
    var outputAudioDevice: AudioDevice? = null

    /**
     * Both states are reported at once on the caller's thread; in linphone they come later, after
     * the media is negotiated.
     */
    fun accept() {
        to(State.Connected, "")
        to(State.StreamsRunning, "")
    }

    fun decline(reason: Reason) {
        this.reason = reason
        end(reason.name)
    }

    /** Either side hangs up; a call that has ended already stays as it is. */
    fun terminate() = end("")

    private fun end(message: String) {
        if (state == State.End || state == State.Released) return
        to(State.End, message)
        to(State.Released, message)
    }

    private fun to(s: State, message: String) {
        state = s
        core.changed(this, s, message)
    }
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }
enum class Reason { Busy, Declined }
enum class TransportType { Udp, Tcp, Tls }
