// Stand-in (replacement) for the Mideza app's backend server, which can't be had here.
// The media it serves, generated at start (each song's audio as a WAV melody of tones, solid-colour
// PNG covers, a placeholder APK), and the audio fingerprint that song recognition matches clips with.
package com.mideza.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Mono 16-bit samples with their sample rate. */
class Pcm(val samples: ShortArray, val rate: Int)

/**
 * The WAV bytes of a song's generated audio, read straight from a catalogue file (no server needed),
 * e.g. for the microphone stand-in or a test that cuts a clip from it.
 */
fun songWav(songId: String, catalogue: File = File("stubs/catalogue.json")): ByteArray =
    StubState(catalogue).songWav(songId) ?: throw IllegalArgumentException("unknown song $songId")

object StubMedia {
    /** The notes melodies are made of: sixteen whole tones from G4 (392 Hz) up to C#7. */
    val NOTES = DoubleArray(16) { 392.0 * 2.0.pow(it / 6.0) }
    const val NOTE_SECONDS = 0.25

    /** Fingerprint frames are 0.05 s long; a song is indexed every 0.0125 s, a clip every 0.05 s. */
    const val FRAME_SECONDS = 0.05
    const val SONG_HOP_SECONDS = 0.0125
    private const val HOPS_PER_FRAME = 4

    /** A frame is a note when its strongest note holds this share of its energy (a pure tone gives about 0.5, noise about 0). */
    const val TONALITY = 0.25

    /** A clip matches a song when this share of the clip's note frames agree with the song at the best offset. */
    const val MATCH_THRESHOLD = 0.75

    /** A clip needs this many note frames (1.5 s) to be matched at all. */
    const val MIN_NOTE_FRAMES = 30

    /** The song's melody as note indices, one per NOTE_SECONDS, drawn from (a hash of) the song id; neighbours always differ. */
    fun melody(songId: String, seconds: Int): IntArray {
        val random = Random(ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(songId.toByteArray())).long)
        val notes = IntArray((seconds / NOTE_SECONDS).toInt())
        for (i in notes.indices) {
            var note = random.nextInt(NOTES.size)
            while (i > 0 && note == notes[i - 1]) note = random.nextInt(NOTES.size)
            notes[i] = note
        }
        return notes
    }

    /** Exactly `seconds` long: each note a sine with 10 ms fades, so no clicks between notes. */
    fun songPcm(songId: String, seconds: Int, rate: Int): Pcm {
        val samples = ShortArray(seconds * rate)
        val noteLength = (NOTE_SECONDS * rate).toInt()
        val fade = rate / 100
        melody(songId, seconds).forEachIndexed { n, note ->
            val step = 2 * PI * NOTES[note] / rate
            for (i in 0 until noteLength) {
                val at = n * noteLength + i
                if (at >= samples.size) break
                val envelope = min(1.0, min(i.toDouble() / fade, (noteLength - i).toDouble() / fade))
                samples[at] = (sin(step * i) * envelope * 14000).roundToInt().toShort()
            }
        }
        return Pcm(samples, rate)
    }

    fun wav(pcm: Pcm): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.samples.size * 2)
        fun int32(v: Int) { for (s in 0..24 step 8) out.write(v shr s and 0xff) }
        fun int16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        val dataSize = pcm.samples.size * 2
        out.write("RIFF".toByteArray()); int32(36 + dataSize); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int32(16); int16(1); int16(1); int32(pcm.rate); int32(pcm.rate * 2); int16(2); int16(16)
        out.write("data".toByteArray()); int32(dataSize)
        for (s in pcm.samples) int16(s.toInt())
        return out.toByteArray()
    }

    /** A 64×64 PNG of one colour, drawn from the song id. */
    fun coverPng(songId: String): ByteArray {
        val size = 64
        val hash = songId.hashCode()
        val rgb = intArrayOf(80 + (hash and 0x7f), 80 + (hash shr 8 and 0x7f), 80 + (hash shr 16 and 0x7f))
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0) // filter: none
            repeat(size) { rgb.forEach { raw.write(it) } }
        }
        val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }
        val png = ByteArrayOutputStream()
        val data = DataOutputStream(png)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }

    /** A placeholder APK: a zip with a note and 200 KB of filler, so a download shows progress. It does not install. */
    fun placeholderApk(version: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write("Placeholder APK $version from the stand-in for the Mideza server. It is not an installable app.\n".toByteArray())
            zip.putNextEntry(ZipEntry("assets/filler.bin"))
            zip.write(ByteArray(200 * 1024).also { Random(7).nextBytes(it) })
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * The ways to read a clip: a WAV's own PCM when it has a RIFF/WAVE header, otherwise raw 16-bit
     * little-endian PCM at `rate`, read from byte 0 and from byte 1 (the clip may be cut mid-sample).
     */
    fun readClip(bytes: ByteArray, rate: Int): List<Pcm> {
        if (bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
            return listOfNotNull(parseWav(bytes))
        }
        return listOf(0, 1).map { shift -> Pcm(ShortArray((bytes.size - shift) / 2) { le16(bytes, shift + 2 * it) }, rate) }
    }

    private fun parseWav(bytes: ByteArray): Pcm? {
        var channels = 1
        var rate = 0
        var bits = 0
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4)
            val size = le32(bytes, at + 4)
            val body = at + 8
            if (id == "fmt ") {
                channels = le16(bytes, body + 2).toInt()
                rate = le32(bytes, body + 4)
                bits = le16(bytes, body + 14).toInt()
            } else if (id == "data") {
                if (bits != 16 || rate <= 0 || channels < 1) return null
                val frames = (min(size.toLong(), (bytes.size - body).toLong()) / (2 * channels)).toInt()
                val samples = ShortArray(frames) { f ->
                    var sum = 0
                    for (c in 0 until channels) sum += le16(bytes, body + 2 * (f * channels + c))
                    (sum / channels).toShort()
                }
                return Pcm(samples, rate)
            }
            if (size < 0) return null
            at = body + size + (size and 1)
        }
        return null
    }

    private fun le16(b: ByteArray, at: Int): Short = ((b[at].toInt() and 0xff) or (b[at + 1].toInt() shl 8)).toShort()

    private fun le32(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xff) or (b[at + 1].toInt() and 0xff shl 8) or (b[at + 2].toInt() and 0xff shl 16) or (b[at + 3].toInt() shl 24)

    /**
     * One feature per frame of FRAME_SECONDS, every `hopSeconds`: the index of the strongest note
     * (Goertzel power at each note frequency), or -1 for silence or a frame that is not one clear tone.
     */
    fun features(pcm: Pcm, hopSeconds: Double): IntArray {
        val frame = (FRAME_SECONDS * pcm.rate).roundToInt()
        val hop = (hopSeconds * pcm.rate).roundToInt()
        if (pcm.samples.size < frame) return IntArray(0)
        val coefficients = DoubleArray(NOTES.size) { 2 * cos(2 * PI * NOTES[it] / pcm.rate) }
        return IntArray((pcm.samples.size - frame) / hop + 1) { f ->
            val start = f * hop
            var energy = 0.0
            for (i in start until start + frame) energy += pcm.samples[i].toDouble() * pcm.samples[i]
            if (energy / frame < 100.0 * 100.0) return@IntArray -1 // quieter than about -50 dB
            var best = -1
            var bestPower = 0.0
            for (n in coefficients.indices) {
                var s1 = 0.0
                var s2 = 0.0
                val c = coefficients[n]
                for (i in start until start + frame) {
                    val s0 = pcm.samples[i] + c * s1 - s2
                    s2 = s1
                    s1 = s0
                }
                val power = s1 * s1 + s2 * s2 - c * s1 * s2
                if (power > bestPower) { bestPower = power; best = n }
            }
            if (2 * bestPower / (frame * energy) >= TONALITY) best else -1
        }
    }

    fun songFeatures(pcm: Pcm): IntArray = features(pcm, SONG_HOP_SECONDS)

    fun clipFeatures(pcm: Pcm): IntArray = features(pcm, FRAME_SECONDS)

    /**
     * The share of the clip's note frames that equal the song's at the best offset (any multiple of
     * SONG_HOP_SECONDS); 0 when the clip has fewer than MIN_NOTE_FRAMES note frames.
     */
    fun matchScore(clip: IntArray, song: IntArray): Double {
        val notes = clip.count { it >= 0 }
        if (notes < MIN_NOTE_FRAMES) return 0.0
        var best = 0
        for (offset in song.indices) {
            var hits = 0
            for (k in clip.indices) {
                val at = offset + k * HOPS_PER_FRAME
                if (at >= song.size) break
                if (clip[k] >= 0 && clip[k] == song[at]) hits++
            }
            if (hits > best) best = hits
        }
        return best.toDouble() / notes
    }
}
