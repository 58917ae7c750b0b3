/*
 * Turns a silent-mode dialog choice into a NoArgCallback. Each instance holds the same four
 * captures and, when invoked, calls the SilentModeDialogHelper action selected by kind and returns
 * that action's result. Kinds 0 to 3 pick disableSilentAction, enableHourAction,
 * enableThreeHoursAction and enableUntilTvOffAction. Any other value picks enablePermanentAction,
 * which has no named constant.
 */
package com.example.doorpopuptv;

import android.content.Context;
import android.view.WindowManager;

/** Silent-mode dialog actions. */
public final class DialogSupplier implements callbacks.NoArgCallback {

    static final int KIND_DISABLE_SILENT = 0;
    static final int KIND_ENABLE_ONE_HOUR = 1;
    static final int KIND_ENABLE_THREE_HOURS = 2;
    static final int KIND_ENABLE_UNTIL_TV_OFF = 3;

    /**
     * Fixed at construction and read only in invoke to pick the helper action.
     */
    public final int kind;
    public final Context context;
    public final callbacks.NoArgCallback onTurnOnClicked;
    public final WindowManager windowManager;
    public final callbacks.NoArgCallback onDismiss;

    /**
     * Every action receives the same four captures in the same order: context, onTurnOnClicked,
     * window manager, onDismiss. Only kind differs between instances.
     */
    public DialogSupplier(Context context, callbacks.NoArgCallback onTurnOnClicked, WindowManager windowManager, callbacks.NoArgCallback onDismiss,
                   int kind) {
        this.kind = kind;
        this.context = context;
        this.onTurnOnClicked = onTurnOnClicked;
        this.windowManager = windowManager;
        this.onDismiss = onDismiss;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case KIND_DISABLE_SILENT: {
                return SilentModeDialogHelper.disableSilentAction(this.context, this.onTurnOnClicked, this.windowManager, this.onDismiss);
            }
            case KIND_ENABLE_ONE_HOUR: {
                return SilentModeDialogHelper.enableHourAction(this.context, this.onTurnOnClicked, this.windowManager, this.onDismiss);
            }
            case KIND_ENABLE_THREE_HOURS: {
                return SilentModeDialogHelper.enableThreeHoursAction(this.context, this.onTurnOnClicked, this.windowManager, this.onDismiss);
            }
            case KIND_ENABLE_UNTIL_TV_OFF: {
                return SilentModeDialogHelper.enableUntilTvOffAction(this.context, this.onTurnOnClicked, this.windowManager, this.onDismiss);
            }
            // Every kind outside 0 to 3, for example 4 or -1, reaches enablePermanentAction with
            // the same four captures.
            default: {
                return SilentModeDialogHelper.enablePermanentAction(this.context, this.onTurnOnClicked, this.windowManager, this.onDismiss);
            }
        }
    }
}
