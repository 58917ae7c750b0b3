/*
 * Stateless singleton that picks overlay window settings from an SDK level and maps an event type
 * string to popup text, a badge label and a doorbell-versus-detection flag. SilentModeDialogHelper
 * uses overlayType for its window. The string lookups lowercase with Locale.ROOT or compare
 * ignoring case, so "Doorbell" and "DOORBELL" behave alike.
 */
package com.example.doorpopuptv;

import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Locale;

public final class PopupPresentationPolicy {

    public static final PopupPresentationPolicy INSTANCE = new PopupPresentationPolicy();
    public static final int typePhone = WindowManager.LayoutParams.TYPE_PHONE;
    public static final int typeApplicationOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int headerRowWidthMatchParent = ViewGroup.LayoutParams.MATCH_PARENT;

    private PopupPresentationPolicy() {
    }

    /**
     * Chooses by API level: 25 gives TYPE_PHONE, while 26 and higher give
     * TYPE_APPLICATION_OVERLAY.
     */
    public final int overlayType(int sdkVersion) {
        return sdkVersion >= Build.VERSION_CODES.O ? typeApplicationOverlay : typePhone;
    }

    /**
     * True from API 30 on; for example, 29 returns false.
     */
    public final boolean usesCurrentWindowMetrics(int sdkVersion) {
        return sdkVersion >= Build.VERSION_CODES.R;
    }

    public final String message(String eventType) {
        if (eventType != null) {
            // Locale.ROOT avoids locale-specific case rules, so "DOORBELL" still matches under any
            // default locale.
            eventType = eventType.toLowerCase(Locale.ROOT);
        }
        // Null and any unrecognised type share the motion text.
        if (eventType == null) return "👤 Motion detected";
        switch (eventType) {
            case "doorbell":
                return "🔔 Someone is at your door";
            case "person":
                return "🧍 Person detected";
            case "vehicle":
                return "🚗 Vehicle detected";
            case "animal":
                return "🐾 Animal detected";
            case "package":
                return "📦 Package detected";
            default:
                return "👤 Motion detected";
        }
    }

    /**
     * "doorbell" maps to LIVE, not DOORBELL. Null, "motion" and unknown types all give MOTION, and
     * "Person" gives PERSON.
     */
    public final String badgeLabel(String eventType) {

        String normalized;
        if (eventType != null) {
            normalized = eventType.toLowerCase(Locale.ROOT);
        } else {
            normalized = null;
        }
        if (normalized != null) {
            switch (normalized) {
                case "doorbell":
                    return "LIVE";
                case "person":
                    return "PERSON";
                case "vehicle":
                    return "VEHICLE";
                case "animal":
                    return "ANIMAL";
                case "package":
                    return "PACKAGE";
                case "motion":
                    return "MOTION";
                default:
                    return "MOTION";
            }
        }
        return "MOTION";// default
    }

    /**
     * Case-insensitive: "DoorBell" gives false, while null and any other type give true.
     */
    public final boolean isDetectionEvent(String eventType) {
        return !"doorbell".equalsIgnoreCase(eventType);
    }
}
