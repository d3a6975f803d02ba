// Stand-in for the device microphone, which Robolectric doesn't have: a shadow of MediaRecorder that
// writes what a test put "in front of the microphone" to the file the app set with setOutputFile.
// The stub server's POST recognize reads that clip (WAV or raw 16-bit PCM), not AAC.
// Enable it with @Config(shadows = [ShadowMicrophone::class]).
package com.mideza.stub

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.util.Random
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    companion object {
        /** What the microphone hears (WAV or raw 16-bit PCM); null is a quiet room. */
        @JvmStatic
        var sound: ByteArray? = null

        /** [seconds] of soft noise as a WAV: a sound no song matches. */
        fun noise(seconds: Int, rate: Int = 8000): ByteArray {
            val random = Random(1)
            return StubMedia.wav(Pcm(ShortArray(seconds * rate) { (random.nextGaussian() * 300).toInt().toShort() }, rate))
        }

        /** A WAV of [seconds] cut from a song's WAV (e.g. StubServer.songWav), starting at [fromSeconds]. */
        fun cut(wav: ByteArray, fromSeconds: Int, seconds: Int): ByteArray {
            val pcm = StubMedia.readClip(wav, 0).single()
            val from = fromSeconds * pcm.rate
            return StubMedia.wav(Pcm(pcm.samples.copyOfRange(from, from + seconds * pcm.rate), pcm.rate))
        }

        /** A quiet room: what it hears with no [sound] set. */
        private val quietRoom by lazy { noise(10) }

        @Resetter
        @JvmStatic
        fun clear() {
            sound = null
        }
    }

    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    /** The recording ends: the whole sound lands in the output file. */
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(sound ?: quietRoom)
    }

    /** The peak of the 100 ms of sound being heard now (the sound repeats). */
    @Implementation
    fun getMaxAmplitude(): Int {
        val pcm = StubMedia.readClip(sound ?: quietRoom, 8000).first()
        val window = pcm.rate / 10
        if (pcm.samples.size < window) return 0
        val at = ((SystemClock.uptimeMillis() - startedAt) * pcm.rate / 1000 % (pcm.samples.size - window + 1)).toInt()
        return (at until at + window).maxOf { abs(pcm.samples[it].toInt()) }
    }
}
