/*
 * Three ways a popup can be delivered: suppressed, as an overlay, or as heads-up.
 */
package com.example.doorpopuptv;

public enum PopupDeliveryPath {
    SUPPRESSED,
    OVERLAY,
    HEADS_UP
}
