package com.mideza.app.player

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.mideza.app.MainActivity
import com.mideza.app.data.api.ApiClient

/**
 * Plays the queue that PlayerViewModel sends through its MediaController, and keeps the media
 * session (notification, headset and lock-screen controls) for it. Tapping the notification opens
 * the full player.
 */
class MusicService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        val showPlayer = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setAction("ACTION_SHOW_PLAYER")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(showPlayer)
            .setCallback(object : MediaSession.Callback {
                // Items that arrive from a controller without their URI get the stream URI back
                // from their media id, built as PlayerViewModel builds it.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> =
                    Futures.immediateFuture(mediaItems.map { withStreamUri(it) }.toMutableList())
            })
            .build()
    }

    private fun withStreamUri(item: MediaItem): MediaItem {
        if (item.localConfiguration != null) return item
        val token = ApiClient.getToken()
        val url = "${ApiClient.BASE_URL}stream/${item.mediaId}" + if (token != null) "?token=$token" else ""
        return item.buildUpon().setUri(url).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keeps playing in the background after the app is swiped away, unless nothing plays.
        val player = mediaSession?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
