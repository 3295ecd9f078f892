/*
 * Foreground service that keeps chat connected after Picture in Picture closes and shows an
 * ongoing notification with a Disconnect action. A normal start records the session from the
 * intent, posts the notification and enters the foreground. It then stops unless
 * ViewerSession.getCurrent() still retains that session. A start with the DISCONNECT action asks the
 * viewer to disconnect the session named in the intent instead.
 */
package ovh.sata.q2jump

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

internal class ChatKeepAliveService : Service() {
    companion object {
        private const val CHANNEL = "active-chat-session"
        private const val NOTIFICATION = 101
        private const val DISCONNECT = "ovh.sata.q2jump.DISCONNECT"
    }

    private var session: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val disconnectSession = intent?.getStringExtra("session")
        val current = ViewerSession.getCurrent()
        if (intent?.action == DISCONNECT) {
            // The session comes from the extra set when the notification was built, so an old
            // notification targets only its own session. The service stays only if the current
            // chat session is still retained.
            current?.disconnect(disconnectSession)
            if (!viewerIsRetained()) stopSelf()
            return START_NOT_STICKY
        }
        // Remembered so onDestroy() can report retention stopped for it.
        session = disconnectSession
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Active chat session", NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this,
            30,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnectIntent = Intent(this, ChatKeepAliveService::class.java)
            .setAction(DISCONNECT)
            .setData(Uri.Builder().scheme("q2jump-session").authority("disconnect").appendPath(disconnectSession.orEmpty()).build())
            .putExtra("session", disconnectSession)
        val disconnect = PendingIntent.getService(
            this,
            31,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle("Q2Jump chat is connected")
            .setContentText("Chat stays connected after PiP closes. Tap to watch again.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Disconnect", disconnect)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION, notification)
            }
        } catch (_: RuntimeException) {
            // If the foreground start is refused, the viewer is told retention stopped before the
            // service quits.
            current?.retentionStopped(disconnectSession)
            stopSelf()
            return START_NOT_STICKY
        }
        if (current?.isRetaining(disconnectSession) != true) stopSelf()
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun viewerIsRetained() = ViewerSession.getCurrent()?.isRetaining(ChatSession.snapshot.session) == true

    override fun onDestroy() {
        ViewerSession.getCurrent()?.retentionStopped(session)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
