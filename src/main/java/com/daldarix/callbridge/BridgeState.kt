/*
 * Status fields are volatile and set directly by any thread; setting one notifies nobody until
 * poke runs the listeners.
 */
package com.daldarix.callbridge

import java.util.concurrent.CopyOnWriteArrayList

/** Global bridge state; listeners are notified via [poke]. */
object BridgeState {
    @Volatile var sipStatus: String = "Not started"
    @Volatile var usbStatus: String = "Not detected"
    @Volatile var callStatus: String = "Idle"
    @Volatile var activeLeadId: String? = null
    @Volatile var activeTarget: String? = null
    @Volatile var serviceRunning: Boolean = false

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Each listener's exception is swallowed, so one failing listener never stops the rest.
     */
    fun poke() { listeners.forEach { runCatching { it() } } }
}
