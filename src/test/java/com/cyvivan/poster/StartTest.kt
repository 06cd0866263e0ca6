/*
 * Checks the app's start: the notification channel and the daily and recap schedules, then the
 * agreement screen. Accept & Continue stays disabled until the tick is set, and acceptance must
 * survive recreating the activity. Decline finishes the activity. Each test gets a freshly
 * launched MainActivity from the compose rule.
 */
package com.cyvivan.poster

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.work.Notifications
import com.cyvivan.poster.work.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner

/** Job 1: the start, the End User Agreement, Accept (remembered) and Decline. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startCreatesTheChannelAndArmsTheSchedules() {
        // The channel is expected to exist already, from the app's own start, before anything else
        // in the test runs.
        val app = compose.activity.application as MetroApp
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifications.CHANNEL_ID)
        assertNotNull(channel)
        // Both switches are turned on, then onCreate is called again by hand, so the start-up
        // scheduling runs with them enabled.
        Settings(app).apply { autoEnabled = true; recapEnabled = true }
        app.onCreate()
        val work = WorkManager.getInstance(app)
        for (name in listOf(Scheduler.WORK_NAME, Scheduler.RECAP_WORK_NAME)) {
            // single() needs exactly one request per unique name, so running onCreate a second
            // time must not leave a duplicate.
            assertEquals(name, WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test fun acceptNeedsTheTickAndIsRemembered() {
        compose.onNodeWithText("End User Agreement").assertExists()
        compose.onNodeWithText("Accept & Continue").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        // Passes only after the tick above has enabled the button.
        compose.onNodeWithText("Accept & Continue").assertIsEnabled().performClick()
        compose.onNodeWithText("Create your account").assertExists()
        // The acceptance is written to Settings, not held only in screen state.
        assertTrue(Settings(compose.activity).agreementAccepted)

        // Recreating rebuilds the activity, so the account screen must now come from the stored
        // acceptance, without the agreement showing again.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Create your account").assertExists()
        compose.onNodeWithText("End User Agreement").assertDoesNotExist()
    }

    @Test fun declineClosesTheApp() {
        compose.onNodeWithText("Decline").performClick()
        // isFinishing is already true right after the click.
        assertTrue(compose.activity.isFinishing)
    }
}
