package com.cyvivan.poster

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyvivan.poster.data.Settings
import java.io.File
import org.junit.rules.ExternalResource
import stubs.StandIns

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Before the app opens: the state after jobs 1, 3 and 4 (agreement accepted, signed up, page saved). */
class ConfiguredUser : ExternalResource() {
    override fun before() {
        StandIns.reset()
        Settings(app).apply {
            agreementAccepted = true
            signedUp = true
            fbPageId = "clinic-page"
            fbPageToken = "page-token"
            imageSize = "1K"
        }
    }
}

/** A small PNG in the app's posters folder, standing in for a poster made earlier. */
fun png(name: String): File = File(app.filesDir, "posters/$name").apply {
    parentFile!!.mkdirs()
    Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
}

/** The texts that one semantics node carries. */
fun SemanticsNode.texts(): List<String> = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

/** Every text on the screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }

/** True when the unique work [name] has a request waiting to run. */
fun enqueued(name: String): Boolean =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }

/** The image requests the Gemini stand-in received (text requests carry no aspect ratio). */
fun imageCalls() = StandIns.gemini.calls.filter { it.aspect.isNotBlank() }

/** Waits for [text] to show; on a time-out, says what the screen shows instead. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 30_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = screenTexts().joinToString(" | ")
        throw AssertionError("\"$text\" did not show; the screen shows: $shown", e)
    }
}
