/*
 * Wraps four DoorPopOverlayService operations as NoArgCallbacks bound to one service instance.
 * Invoking one returns the operation's result.
 */
package com.example.doorpopuptv;

/** Overlay-service suppliers — all delegate to one static service method each. */
public final class OverlayServiceSupplier implements callbacks.NoArgCallback {

    static final int KIND_PARTIAL_CLEANUP = 0;
    static final int KIND_SCHEDULE_DISMISS = 1;
    static final int KIND_TALK_DISMISSED = 2;

    public final int kind;
    public final DoorPopOverlayService service;

    public OverlayServiceSupplier(DoorPopOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case KIND_PARTIAL_CLEANUP: return DoorPopOverlayService.cleanupPartialOverlayAsync(this.service);
            case KIND_SCHEDULE_DISMISS: return DoorPopOverlayService.scheduleDismissIfNoClip(this.service);
            case KIND_TALK_DISMISSED: return DoorPopOverlayService.onTalkDialogDismissed(this.service);
            // Any kind other than 0, 1 or 2 calls notifySilentModeAndDismiss; no constant names
            // that kind.
            default: return DoorPopOverlayService.notifySilentModeAndDismiss(this.service);
        }
    }
}
