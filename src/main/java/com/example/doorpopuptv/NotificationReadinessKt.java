package com.example.doorpopuptv;

import android.app.NotificationManager;

/**
 * Top-level function: classifies whether heads-up notifications can be shown.
 */
public final class NotificationReadinessKt {

    /** Checks, in order: notifications enabled, channel not blocked, channel importance of at least 4, no interruption limit. */
    public static final NotificationReadiness notificationReadiness(boolean notificationsEnabled, int visualImportance, boolean interruptionLimited) {
        if (!notificationsEnabled) {
            return NotificationReadiness.NOTIFICATIONS_BLOCKED;
        }
        // Importance 0 or below means blocked. 1 to 3 is not high enough, and 4 or more passes.
        if (visualImportance <= NotificationManager.IMPORTANCE_NONE) {
            return NotificationReadiness.CHANNEL_BLOCKED;
        }
        // Checks return on the first failure. For example, importance 3 gives
        // CHANNEL_NOT_HIGH_IMPORTANCE even when interruptions are limited.
        if (visualImportance < NotificationManager.IMPORTANCE_HIGH) {
            return NotificationReadiness.CHANNEL_NOT_HIGH_IMPORTANCE;
        }
        if (interruptionLimited) {
            return NotificationReadiness.INTERRUPTION_LIMITED;
        }
        return NotificationReadiness.READY_FOR_HEADS_UP;
    }
}
