/*
 * The far end of the linphone stand-in (Core.kt): plays the SIP server and the dialing engine
 * against the running Core, for the README's run and for tests.
 */
package org.linphone.core

/**
 * Feeds the newest running Core registration outcomes and incoming calls from outside.
 */
object FarEnd {
    /** The newest started Core that is not stopped, or null. */
    val core: Core? get() = Factory.instance().cores.lastOrNull()

    /** The SIP server answers the default account's REGISTER. */
    fun register(state: RegistrationState, message: String) {
        core?.registration(state, message)
    }

    /**
     * The engine places a call from [from] to [to] ("sip:user@host[:port]") with custom
     * [headers]; it arrives as Call.State.IncomingReceived. The engine hangs up with terminate().
     */
    fun invite(from: String, to: String, headers: Map<String, String>): Call =
        checkNotNull(core) { "no running Core" }.incoming(from, to, headers)
}
