package com.mideza.app.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

object QRCodeUtils {

    /**
     * Generate a QR code bitmap from a given string
     *
     * @param text The text to encode in the QR code
     * @param width Width of the QR code bitmap
     * @param height Height of the QR code bitmap
     * @return Bitmap containing the QR code, or null if generation fails
     */
    fun generateQRCode(text: String, width: Int = 500, height: Int = 500): Bitmap? {
        return try {
            val writer = MultiFormatWriter()
            // The returned matrix is at least width × height. Only that area is copied below.
            val bitMatrix: BitMatrix = writer.encode(
                text,
                BarcodeFormat.QR_CODE,
                width,
                height
            )

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // One setPixel call per pixel, 250 000 at the default 500 × 500, so the cost grows
            // with the size.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }

            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
