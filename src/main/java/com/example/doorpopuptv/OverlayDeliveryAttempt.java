/*
 * Runs one overlay show attempt, reporting any exception with the stage last set by the caller,
 * then running cleanup.
 */
package com.example.doorpopuptv;

import callbacks.NoArgCallback;
import callbacks.TwoArgCallback;

/**
 * Tracks the stage of one overlay delivery attempt and reports failures.
 */
public final class OverlayDeliveryAttempt {

    private String stage = "prepare";

    public final String getStage() {
        return stage;
    }

    public final void setStage(String stage) {
        this.stage = stage;
    }

    /**
     * Throws IllegalStateException such as "unusableGeometry 0x720" when either side is zero or
     * negative.
     */
    public final void requireGeometry(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("unusableGeometry " + width + "x" + height);
        }
    }

    public final boolean run(NoArgCallback show, NoArgCallback cleanup, TwoArgCallback reportFailure) {
        try {
            // A false result becomes an exception so it takes the same report-and-cleanup path; a
            // null result also fails here. Only Exception subclasses are caught, and a failing
            // cleanup is reported under stage "cleanup".
            if (!((Boolean) show.invoke()).booleanValue()) {
                throw new IllegalStateException("overlayShowReturnedFalse");
            }
            return true;
        } catch (Exception e) {
            reportFailure.invoke(stage, e);
            try {
                cleanup.invoke();
            } catch (Exception e2) {
                reportFailure.invoke("cleanup", e2);
            }
            return false;
        }
    }
}
