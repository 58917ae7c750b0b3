package com.example.doorpopuptv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the headless Flutter engine running while the app is in the background. The engine
 * holder refuses while the UI engine owns the channels or a local reset is pending.
 */
class DoorPopBackgroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DoorPopFlutterEngineHolder.ensureEngine(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun ensureRunning(context: Context) {
            context.startService(Intent(context, DoorPopBackgroundService::class.java))
        }
    }
}
