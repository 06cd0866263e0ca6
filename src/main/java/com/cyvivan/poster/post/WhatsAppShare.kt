package com.cyvivan.poster.post

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Builds the share sheet for a finished poster (WhatsApp Status / chats, or any
 * other app that takes an image with text).
 *
 * The image is shared through the app's FileProvider
 * ("<packageName>.fileprovider", whose paths cover files/posters), with a
 * read grant for the receiving app. Callers outside an Activity add
 * FLAG_ACTIVITY_NEW_TASK themselves.
 */
object WhatsAppShare {

    fun chooserIntent(context: Context, image: File, caption: String): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", image)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, caption)
            // ClipData carries the read grant through the chooser to the chosen app.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Share poster")
    }
}
