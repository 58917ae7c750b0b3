/*
 * Enum of heads-up readiness outcomes; getEntries returns a list built once from values() when the
 * class loads.
 */
package com.example.doorpopuptv;

import enumlist.EnumEntryList;
import enumutil.EnumEntryFactory;

/** Notification readiness states. */
public enum NotificationReadiness {
    READY_FOR_HEADS_UP, NOTIFICATIONS_BLOCKED, CHANNEL_BLOCKED, CHANNEL_NOT_HIGH_IMPORTANCE, INTERRUPTION_LIMITED;

    private static final EnumEntryList entries = EnumEntryFactory.create(values());

    public static EnumEntryList getEntries() {
        return entries;
    }
}
