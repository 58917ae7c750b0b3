package com.example.doorpopuptv;

import android.content.Context;
import android.view.WindowManager;

/** Silent-mode dialog actions. */
public final class DialogSupplier implements callbacks.NoArgCallback {

    /**
     * There are four named constants but five actions: any kind outside 0 to 3 runs the permanent
     * action, so a wrong kind silently selects it.
     */
    static final int KIND_DISABLE_SILENT = 0;
    static final int KIND_ENABLE_ONE_HOUR = 1;
    static final int KIND_ENABLE_THREE_HOURS = 2;
    static final int KIND_ENABLE_UNTIL_TV_OFF = 3;

    public final int kind;
    public final Context context;
    public final callbacks.NoArgCallback first;
    public final WindowManager windowManager;
    public final callbacks.NoArgCallback second;

    /**
     * Every action receives the same four captures in the same order: context, first, window
     * manager, second. Only kind differs between instances.
     */
    public DialogSupplier(Context context, callbacks.NoArgCallback first, WindowManager windowManager, callbacks.NoArgCallback second,
                   int kind) {
        this.kind = kind;
        this.context = context;
        this.first = first;
        this.windowManager = windowManager;
        this.second = second;
    }

    @Override
    public Object invoke() {
        // No capture is checked here, so nulls reach the helper unchanged.
        switch (kind) {
            case KIND_DISABLE_SILENT: {
                WindowManager windowManager = this.windowManager;
                callbacks.NoArgCallback second = this.second;
                return SilentModeDialogHelper.disableSilentAction(this.context, this.first, windowManager, second);
            }
            case KIND_ENABLE_ONE_HOUR: {
                WindowManager windowManager = this.windowManager;
                callbacks.NoArgCallback second = this.second;
                return SilentModeDialogHelper.enableHourAction(this.context, this.first, windowManager, second);
            }
            case KIND_ENABLE_THREE_HOURS: {
                WindowManager windowManager = this.windowManager;
                callbacks.NoArgCallback second = this.second;
                return SilentModeDialogHelper.enableThreeHoursAction(this.context, this.first, windowManager, second);
            }
            case KIND_ENABLE_UNTIL_TV_OFF: {
                WindowManager windowManager = this.windowManager;
                callbacks.NoArgCallback second = this.second;
                return SilentModeDialogHelper.enableUntilTvOffAction(this.context, this.first, windowManager, second);
            }
            default: {
                WindowManager windowManager = this.windowManager;
                callbacks.NoArgCallback second = this.second;
                return SilentModeDialogHelper.enablePermanentAction(this.context, this.first, windowManager, second);
            }
        }
    }
}
