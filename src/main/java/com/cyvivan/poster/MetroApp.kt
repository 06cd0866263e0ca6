/*
 * At process start, creates the notification channel and then schedules all background work.
 */
package com.cyvivan.poster

import android.app.Application
import com.cyvivan.poster.work.Notifications
import com.cyvivan.poster.work.Scheduler

class MetroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.ensureChannel(this)
        Scheduler.scheduleAll(this)
    }
}
