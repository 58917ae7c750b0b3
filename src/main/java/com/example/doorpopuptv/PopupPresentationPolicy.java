package com.example.doorpopuptv;

import java.util.Locale;

/**
 * Presentation rules for popups, keyed by SDK level or event type string.
 */
public final class PopupPresentationPolicy {

    public static final PopupPresentationPolicy INSTANCE = new PopupPresentationPolicy();
    public static final int typePhone = 2002;
    public static final int typeApplicationOverlay = 2038;
    public static final int headerRowWidthMatchParent = -1;

    private PopupPresentationPolicy() {
    }

    /**
     * API 26 and later must use the application overlay type; earlier releases use the phone type.
     */
    public final int overlayType(int sdkVersion) {
        return sdkVersion >= 26 ? typeApplicationOverlay : typePhone;
    }

    /**
     * Current window metrics are only available from API 30.
     */
    public final boolean usesCurrentWindowMetrics(int sdkVersion) {
        return sdkVersion >= 30;
    }

    /**
     * Matching ignores case via Locale.ROOT, so it does not depend on the device locale. Null or
     * unknown types get the motion text.
     */
    public final String message(String eventType) {
        if (eventType == null) {
            eventType = null;
        } else {
            eventType = eventType.toLowerCase(Locale.ROOT);
        }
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
     * Doorbell maps to "LIVE". Null and any unlisted type fall back to "MOTION".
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
     * True for every type except doorbell, null included.
     */
    public final boolean isDetectionEvent(String eventType) {
        return !(eventType == null ? false : eventType.equalsIgnoreCase("doorbell"));
    }
}
