/*
 * Replacement for androidx.core's NotificationCompat (androidx is served only by Google's
 * repository): the members the app calls, handed on to the framework's Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * Requires API 26 or later, unlike androidx NotificationCompat, which also works on older
         * releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun build(): Notification = builder.build()
    }
}
