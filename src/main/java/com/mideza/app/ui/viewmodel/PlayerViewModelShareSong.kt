/*
 * Asks the repository for a share link to a song. If the status is ok and the URL is non-empty, it
 * copies the URL to the clipboard and fills shareDialogData for the share dialog. Any other
 * response only shows a failure toast.
 */
package com.mideza.app.ui.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import com.mideza.app.data.model.Song
import com.mideza.app.ui.components.ShareDialogData

internal suspend fun PlayerViewModel.createShareLink(context: Context, song: Song) {
    Toast.makeText(context, "正在建立 7 天公開分享連結...", Toast.LENGTH_SHORT).show()
    val response = repository.createShare(song.songId)
    // A null response fails the safe-call status check, so it goes to the failure branch.
    if (response?.status == "ok" && !response.shareUrl.isNullOrEmpty()) {
        val shareUrl = response.shareUrl
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Mideza Song Share", shareUrl))
        Toast.makeText(context, "已複製《${song.title}》分享連結，並生成 QR Code！", Toast.LENGTH_SHORT).show()
        shareDialogData.value = ShareDialogData(
            songTitle = song.title,

            artist = song.artist,
            shareUrl = shareUrl,
            coverUrl = song.coverUrl
        )
    } else {
        Toast.makeText(context, "建立分享連結失敗，請檢查伺服器連線", Toast.LENGTH_SHORT).show()
    }
}
