/*
 * Checks that cloud narration puts PlaybackService in the foreground with a media notification,
 * and that the notification's buttons pause, resume and stop the reader's player. Robolectric only
 * records started services and pending intents without delivering them. The test therefore hands
 * those intents to the service's onStartCommand itself, and reads the results from the shadow
 * NotificationManager and application context. The order matters: the start intent must be
 * delivered before there is a notification whose actions can be pressed.
 */
package com.NortaRel.ai.jobs.narration

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.PlaybackService
import com.NortaRel.ai.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J22: while a book is narrated, PlaybackService shows the media notification; its buttons act on it. */
@RunWith(RobolectricTestRunner::class)
class PlaybackNotificationTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The application context that the started and stopped services are recorded on.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each access fetches the shadow NotificationManager anew.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun Notification.actionTitles() = actions.map { it.title.toString() }

    /** Taps a button of the notification: its intent reaches the service as the system would deliver it. */
    private fun press(service: PlaybackService, title: String) {
        // first throws if no action carries this title, which fails the test when a button is
        // missing.
        val action = notifications.getNotification(1001).actions.first { it.title == title }
        // savedIntent is the intent the action's PendingIntent wraps; startId 2 keeps it apart
        // from the first start's 1.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        app.waitForIdle()
    }

    private fun playerShows(description: String) =
        app.waitUntil(30_000) { app.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theNotificationShowsWhileNarratingAndItsButtonsPauseResumeAndStop() {
        val email = "j22-${System.nanoTime()}@test.local"
        signIn(email)
        StubServer.giveCredits(email, 1000)
        // The same service instance is bound by the reader and driven directly by the test.
        val service = bindablePlaybackService()
        app.openBookWithPlayer()
        app.chooseProvider("Устройство", "ElevenLabs")
        app.onNodeWithContentDescription("Play").performClick()
        playerShows("Pause")

        // The reader started the service; started, it goes to the foreground with its notification.
        val start = shadowOf(context).nextStartedService
        assertEquals(PlaybackService::class.java.name, start.component?.className)
        service.onStartCommand(start, 0, 1)
        // The notification passed to startForeground when the service handled that start.
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Пауза", "Стоп"), shown.actionTitles())

        press(service, "Пауза")
        playerShows("Play")
        val paused = notifications.getNotification(1001)
        assertEquals(listOf("Продолжить", "Стоп"), paused.actionTitles())
        // The paused notification names the open book in its title.
        assertEquals("Harbour Days", paused.extras.getString(Notification.EXTRA_TITLE))

        press(service, "Продолжить")
        playerShows("Pause")
        assertEquals(listOf("Пауза", "Стоп"), notifications.getNotification(1001).actionTitles())

        press(service, "Стоп")
        playerShows("Play")
        // Stop makes the app stop the service, which Robolectric records rather than performs.
        assertNotNull(shadowOf(context).nextStoppedService)

        // Leaving the book releases its player, and the service with its notification goes too.
        app.onNodeWithContentDescription("Play").performClick()
        playerShows("Pause")
        // Drains the earlier stop records so the next check sees only the one that leaving the
        // book causes.
        while (shadowOf(context).nextStoppedService != null) Unit
        // The back press runs on the UI thread and leaves the book.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitUntil(10_000) { shadowOf(context).nextStoppedService != null }
    }
}
