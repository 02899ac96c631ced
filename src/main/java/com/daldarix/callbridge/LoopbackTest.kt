/*
 * run refuses a second concurrent test or a missing RECORD_AUDIO grant; otherwise it sets running
 * and hands execute to a background thread that logs the Result and passes it to onDone. execute
 * routes 16 kHz mono capture and playback to the first USB audio device, if any, and streams a
 * tone for five seconds while reading the mic. It then turns the RMS of the later samples into
 * dBFS, and the test passes above -35 dB.
 */
package com.daldarix.callbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One-button self test: plays an 880 Hz tone to the USB audio device
 * and checks that its mic input captures it.
 */
object LoopbackTest {
    /**
     * Set by run on the caller's thread and cleared by the worker just before onDone runs.
     */
    @Volatile
    var running = false
        private set

    /**
     * levelDb is -120.0 for every failure reported before a level is measured.
     */
    data class Result(val passed: Boolean, val levelDb: Double, val detail: String)

    /** Find the first USB audio device (input or output), or null. */
    fun usbAudioDevice(ctx: Context): AudioDeviceInfo? {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        /**
         * Outputs and inputs are searched together, so the first match may be output-only or
         * input-only; execute sets that one device as preferred for both directions.
         */
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS or AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY }
    }

    fun usbConnected(ctx: Context): Boolean = usbAudioDevice(ctx) != null

    fun run(ctx: Context, onDone: (Result) -> Unit) {
        if (running) {
            // Early refusals call onDone synchronously, on the caller's thread.
            onDone(Result(false, -120.0, "test already running"))
            return
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            onDone(Result(false, -120.0, "RECORD_AUDIO permission not granted"))
            return
        }
        running = true
        thread(name = "loopback-test") {
            val result = try {
                execute(ctx)
            } catch (t: Throwable) {
                Result(false, -120.0, "test error: ${t.message}")
            }
            // Reached even when execute throws, since any Throwable becomes a failed Result.
            running = false
            LogBus.log("LOOPBACK", "${if (result.passed) "PASS" else "FAIL"} level=${"%.1f".format(result.levelDb)}dB ${result.detail}")
            onDone(result)
        }
    }

    private fun execute(ctx: Context): Result {
        val usb = usbAudioDevice(ctx)
        val rate = 16000
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, rate * 2) // at least 1 s of 16-bit mono audio
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return Result(false, -120.0, "recorder failed to initialize")
        }
        // Without a USB device the recorder keeps default MIC routing, reported later as the
        // built-in mic.
        if (usb != null) recorder.preferredDevice = usb
        disableEffects(recorder.audioSessionId)

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(rate * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        if (usb != null) track.preferredDevice = usb

        track.setVolume(SettingsStore.outputGain / 100f)

        // 100 ms of an 880 Hz tone, written repeatedly while capturing
        val tone = ShortArray(1600)
        for (i in tone.indices) {
            // Amplitude 16000 is about half of full scale 32768; 1600 samples at 16 kHz hold
            // exactly 88 cycles (880 × 0.1 s), so back-to-back writes join without a phase jump.
            tone[i] = (sin(2 * PI * 880 * i / rate) * 16000).toInt().toShort()
        }

        val buf = ShortArray(tone.size)
        recorder.startRecording()
        track.play()

        var sumSq = 0.0
        var peak = 0
        var counted = 0L
        val deadline = System.currentTimeMillis() + 5_000
        // skip the first 700 ms of capture
        val measureStart = System.currentTimeMillis() + 700
        while (System.currentTimeMillis() < deadline) {
            // Each pass writes the tone and then blocks reading one tone-length buffer, pacing the
            // loop.
            track.write(tone, 0, tone.size)
            val n = recorder.read(buf, 0, buf.size)
            if (n > 0 && System.currentTimeMillis() > measureStart) {
                for (i in 0 until n) {
                    sumSq += buf[i].toDouble() * buf[i]
                    if (abs(buf[i].toInt()) > peak) peak = abs(buf[i].toInt())
                }
                counted += n
            }
        }
        runCatching { track.stop() }
        track.release()
        runCatching { recorder.stop() }
        recorder.release()

        // counted stays 0 when every read failed or none finished after measureStart.
        if (counted == 0L) return Result(false, -120.0, "no audio captured from mic input")
        val rms = sqrt(sumSq / counted)
        // Example: RMS 3277 gives 20·log10(0.1) = -20 dB, a pass; RMS 328 gives about -40 dB, a
        // fail; the 1e-6 floor makes silence -120 dB.
        val db = 20 * log10((rms / 32768.0).coerceAtLeast(1e-6))
        val whereMic = if (usb != null) "USB device '${usb.productName}'" else "built-in mic (no USB DAC detected)"
        return Result(
            passed = db > -35.0,
            levelDb = db,
            detail = "captured via $whereMic, peak=$peak, gain=${SettingsStore.outputGain}%"
        )
    }

    /**
     * Each effect gets its own runCatching, so one that fails to create or toggle does not stop
     * the others.
     */
    private fun disableEffects(sessionId: Int) {
        // Turn off platform effects on the capture session so the measured level is raw.
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(sessionId)?.enabled = false
            }
        }
        runCatching {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(sessionId)?.enabled = false
            }
        }
        runCatching {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(sessionId)?.enabled = false
            }
        }
    }
}
