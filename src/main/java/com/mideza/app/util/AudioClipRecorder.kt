/*
 * Records a mono AAC clip from the microphone into one fixed cache file. start() discards any
 * earlier session, then builds and starts a MediaRecorder, and stores it with its file only after
 * that succeeds; maxAmplitude() polls it while recording; stop() or cancel() ends the session.
 * recorder and outputFile are set and cleared together, so a null recorder means idle.
 */
package com.mideza.app.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/** Records a short mono m4a clip for recognition (mic permission required). */
class AudioClipRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    @Throws(IOException::class)
    fun start() {
        // Drops any session still running, and its file, so calling start() twice leaks no
        // recorder.
        release()
        val file = File(context.cacheDir, "recognize_clip.m4a")
        if (file.exists()) {
            file.delete()
        }
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // On any setup failure the half-built recorder is released and the file removed before
        // rethrowing, so the object stays idle.
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(96_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            file.delete()
            throw e
        }
        recorder = r
        outputFile = file
    }

    /** Peak amplitude since the last call; 0 when not recording or on error. */
    fun maxAmplitude(): Int = try {
        recorder?.maxAmplitude ?: 0
    } catch (_: Exception) {
        0
    }

    fun stop(): File? {
        val r = recorder ?: return null
        val f = outputFile
        // Cleared first so the object is idle even if stopping throws; a missing or empty file
        // yields null.
        recorder = null
        outputFile = null
        return try {
            r.stop()
            if (f != null && f.exists() && f.length() > 0) f else null
        } catch (_: RuntimeException) {
            f?.delete()
            null
        } finally {
            r.release()
        }
    }

    fun cancel() {
        stop()?.delete()
    }

    private fun release() {
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
        outputFile?.delete()
        outputFile = null
    }
}
