/*
 * Hosts narration as a media-playback foreground service and keeps its notification in step with
 * the reader. A client first starts it with startIntent, which puts it in the foreground, then
 * binds through LocalBinder to set the three callbacks and push state with updateNotification.
 * Notification buttons come back as service intents that onStartCommand routes to those callbacks.
 * isPlaying and bookTitle are the only state buildNotification reads, so each redraw reflects the
 * last updateNotification call.
 */
package com.NortaRel.ai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps narration alive in the background and shows the media
 * notification with Pause/Resume/Stop. The buttons send intents back to this service, which passes
 * them to the callbacks the bound ReaderViewModel sets.
 */
class PlaybackService : Service() {

    /**
     * The getter returns the enclosing instance, so a client bound in the same process can reach
     * the service directly and set its callbacks.
     */
    inner class LocalBinder : Binder() {
        val service: PlaybackService
            get() = this@PlaybackService
    }

    /**
     * A single binder per service instance; onBind hands the same object to every client.
     */
    private val binder = LocalBinder()

    /**
     * Null until a client sets them; the ?.invoke in onStartCommand turns a button tap with no
     * client into a no-op.
     */
    var onPause: (() -> Unit)? = null
    var onResume: (() -> Unit)? = null
    var onStop: (() -> Unit)? = null

    /**
     * Read only by buildNotification; the empty title makes the notification show the app name
     * until updateNotification supplies one.
     */
    private var isPlaying = true
    private var bookTitle = ""

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on CHANNEL_ID; IMPORTANCE_LOW keeps
        // the notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Озвучка",
            NotificationManager.IMPORTANCE_LOW
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_START and a null intent both fall through to else, which starts the foreground
        // notification.
        when (intent?.action) {
            ACTION_PAUSE -> onPause?.invoke()
            ACTION_RESUME -> onResume?.invoke()
            ACTION_STOP -> onStop?.invoke()
            else -> ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        }
        // The system will not recreate the service on its own after killing it; only a new
        // startIntent brings it back.
        return START_NOT_STICKY
    }

    /** Redraws the notification: the Pause or Resume button follows [isPlaying]. */
    fun updateNotification(isPlaying: Boolean, bookTitle: String) {
        // Fields are stored before the rebuild because buildNotification reads them rather than
        // the arguments.
        this.isPlaying = isPlaying
        this.bookTitle = bookTitle
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    override fun onDestroy() {
        // Removes the notification along with the foreground state, and dropping the callbacks
        // releases the client's lambdas.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        onPause = null
        onResume = null
        onStop = null
        super.onDestroy()
    }

    /**
     * Example: with isPlaying true, the notification is ongoing and shows Pause (request code 1)
     * and Stop (3). With false, it can be swiped away and shows Resume (2) and Stop.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_ai11reader_white)
        .setContentTitle(bookTitle.ifBlank { getString(R.string.app_name) })
        .setContentText(if (isPlaying) "Озвучка" else "Пауза")
        .setContentIntent(
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // If the package has no launch intent, the content intent is null and tapping the
                // notification body opens nothing.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }
        )
        .setOngoing(isPlaying)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(
            if (isPlaying) {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause, "Пауза", servicePendingIntent(ACTION_PAUSE, 1)
                )
            } else {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play, "Продолжить", servicePendingIntent(ACTION_RESUME, 2)
                )
            }
        )
        .addAction(
            NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel, "Стоп", servicePendingIntent(ACTION_STOP, 3)
            )
        )
        .build()

    /**
     * Each action gets its own request code and action string, so the three PendingIntents stay
     * distinct. FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a duplicate.
     */
    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, PlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * NOTIFICATION_ID is shared by startForeground and notify, so updateNotification replaces the
     * foreground notification instead of adding a second one.
     */
    companion object {
        private const val CHANNEL_ID = "narration_playback"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_START = "com.NortaRel.ai.playback.START"
        private const val ACTION_PAUSE = "com.NortaRel.ai.playback.PAUSE"
        private const val ACTION_RESUME = "com.NortaRel.ai.playback.RESUME"
        private const val ACTION_STOP = "com.NortaRel.ai.playback.STOP"

        /** Starts the service in the foreground; ReaderViewModel also binds with it. */
        fun startIntent(context: Context): Intent =
            Intent(context, PlaybackService::class.java).setAction(ACTION_START)

        /** Identifies the service for stopService; sent to the service, it acts as the Stop button. */
        fun stopIntent(context: Context): Intent =
            Intent(context, PlaybackService::class.java).setAction(ACTION_STOP)
    }
}
