package com.daldarix.callbridge

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Normalized call outcomes.
 *
 * Each outcome is sent as a structured JSON event to the callback URL
 * (the per-call one, or the configured default). Every event is ALSO
 * appended to a local JSONL log so nothing is lost if the POST fails.
 */
object OutcomeReporter {

    data class Outcome(
        val callId: String,
        val leadId: String?,
        val target: String?,
        val result: String,
        val detail: String,
        val startedAtMs: Long,
        val endedAtMs: Long,
    )

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            // Timestamps use this fixed zone rather than the device's, so the offset in the string
            // shifts with daylight saving (for example -07:00 or -06:00).
            timeZone = TimeZone.getTimeZone("America/Denver")
        }.format(Date(ms))

    fun toJson(o: Outcome): JSONObject = JSONObject().apply {
        put("call_id", o.callId)
        put("lead_id", o.leadId ?: JSONObject.NULL)
        put("target", o.target ?: JSONObject.NULL)
        put("result", o.result)
        put("detail", o.detail)
        put("started_at", iso(o.startedAtMs))
        put("ended_at", iso(o.endedAtMs))
        // Integer division truncates toward zero, so 1999 ms reports 1 s; if endedAtMs is before
        // startedAtMs the negative result is clamped to 0.
        put("duration_s", ((o.endedAtMs - o.startedAtMs) / 1000).coerceAtLeast(0))
        put("bridge", "cave-call-bridge/1.0.0")
    }

    fun report(ctx: Context, o: Outcome, callbackUrl: String?) {
        val json = toJson(o)

        // 1) Always write the local log first (durable even if POST fails)
        runCatching {
            val f = File(ctx.filesDir, "outcomes.jsonl")
            f.appendText(json.toString() + "\n")
        }.onFailure { LogBus.log("OUTCOME", "local log write failed: ${it.message}") }

        // 2) POST to the callback URL
        val url = callbackUrl?.takeIf { it.isNotBlank() } ?: SettingsStore.defaultCallbackUrl
        // A blank per-call URL and a blank default mean the outcome is only logged locally.
        if (url.isBlank()) {
            LogBus.log("OUTCOME", "logged locally (no callback URL): ${o.result} ${o.target ?: ""}")
            return
        }
        // The POST runs off the caller's thread, so report returns right away and network I/O
        // never blocks it.
        thread(name = "outcome-post") {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    conn.outputStream.use { it.write(json.toString().toByteArray()) }
                    val code = conn.responseCode
                    LogBus.log("OUTCOME", "POST $url -> HTTP $code (${o.result} ${o.target ?: ""})")
                } finally {
                    conn.disconnect()
                }
            }.onFailure {
                // Failures are only logged, with no retry; the line written earlier stays in
                // outcomes.jsonl.
                LogBus.log("OUTCOME", "POST failed: ${it.message} (kept in local log)")
            }
        }
    }

    /** Last N outcome lines from the local log. */
    fun readLocalLog(ctx: Context, max: Int = 50): List<String> {
        return runCatching {
            val f = File(ctx.filesDir, "outcomes.jsonl")
            // A missing or unreadable file yields an empty list.
            f.readLines().takeLast(max)
        }.getOrDefault(emptyList())
    }
}
