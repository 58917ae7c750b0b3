package com.example.doorpopuptv;

/**
 * Classifies which popup path the device supports.
 */
public final class PopupCapabilityPolicy {
    public static final PopupCapabilityPolicy INSTANCE = new PopupCapabilityPolicy();

    private PopupCapabilityPolicy() {
    }

    /** Native popup when the overlay is granted; otherwise settings unavailable when restricted, else overlay required. */
    public final String classify(boolean overlayGranted, boolean restricted) {
        // A granted overlay wins over restricted.
        return overlayGranted ? "POPUP_NATIVE" : (restricted ? "POPUP_SETTINGS_UNAVAILABLE" : "POPUP_OVERLAY_REQUIRED");
    }
}
