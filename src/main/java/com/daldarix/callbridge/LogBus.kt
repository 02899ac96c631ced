/*
 * Each log call timestamps the message, sends it to logcat, appends it to an in-memory list
 * trimmed to the newest MAX entries, then passes a copy of that list to every listener. clear
 * empties the list and sends listeners an empty list.
 */
package com.daldarix.callbridge

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** App-wide log ring buffer + live listeners. */
object LogBus {
    private const val MAX = 400
    private val lines = CopyOnWriteArrayList<String>()
    private val listeners = CopyOnWriteArrayList<(List<String>) -> Unit>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun log(tag: String, msg: String) {
        // SimpleDateFormat is not thread-safe, so formatting is serialized on the formatter.
        val line = "${synchronized(timeFormat) { timeFormat.format(Date()) }} [$tag] $msg"
        Log.i("CallBridge", line)
        lines.add(line)
        while (lines.size > MAX) lines.removeAt(0)
        val snapshot = lines.toList()
        listeners.forEach { runCatching { it(snapshot) } }
    }

    fun snapshot(): List<String> = lines.toList()

    fun clear() {
        lines.clear()
        listeners.forEach { runCatching { it(emptyList()) } }
    }

    fun addListener(l: (List<String>) -> Unit) { listeners.add(l) }
    fun removeListener(l: (List<String>) -> Unit) { listeners.remove(l) }
}
