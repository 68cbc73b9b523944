// Stand-in for the OneSignal push SDK, which is not served here. It keeps no push service: it logs
// what the app hands it and answers the permission request from the phone's own notification state.
package com.onesignal

import android.app.NotificationManager
import android.content.Context
import android.util.Log

object OneSignal {

    private const val TAG = "OneSignal"

    private lateinit var context: Context

    fun initWithContext(context: Context, appId: String) {
        this.context = context.applicationContext
        Log.d(TAG, "initWithContext: $appId")
    }

    fun getNotifications() = Notifications

    fun login(externalId: String) {
        Log.d(TAG, "login: $externalId")
    }

    object Notifications {

        /**
         * Shows no prompt, unlike OneSignal; fallbackToSettings is only logged.
         */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean =
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
                .also { Log.d(TAG, "requestPermission($fallbackToSettings): $it") }
    }
}
