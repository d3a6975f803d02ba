// Stand-in for the device's speaker (audio output), which Robolectric doesn't have: Robolectric's
// AudioTrack takes any amount of audio at once and reports it all as played, so a song would end as
// soon as it was loaded. This one plays what it was given at the rate of the device clock.
package com.mideza.stub

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0.0
    private var lastMs = -1L

    /** Frames played so far: the clock's time spent playing, never more than was written. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        val written = super.getPlaybackHeadPosition()
        playedMs = minOf(playedMs, written * 1000.0 / track.sampleRate)
        return (playedMs * track.sampleRate / 1000).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0.0
    }
}
