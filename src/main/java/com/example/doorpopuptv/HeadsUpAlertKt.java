package com.example.doorpopuptv;

/**
 * Top-level function: selects how a popup is delivered.
 */
public final class HeadsUpAlertKt {

    public static final PopupDeliveryPath popupDeliveryPath(boolean overlayGranted, boolean suppressed) {
        // Suppression wins even when the overlay is granted; otherwise the overlay is preferred
        // over heads-up.
        return suppressed ? PopupDeliveryPath.SUPPRESSED : (overlayGranted ? PopupDeliveryPath.OVERLAY : PopupDeliveryPath.HEADS_UP);
    }
}
