package com.example.doorpopuptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import callbacks.NoArgCallback;

/**
 * Builds the two-way talk dialog as an overlay window over the popup, at the bottom of the screen
 * so the popup's video stays in view. At most one exists at a time, held in the static dialogView.
 */
public final class TwoWayTalkDialogHelper {
    public static final TwoWayTalkDialogHelper INSTANCE = new TwoWayTalkDialogHelper();
    private static View dialogView;

    private TwoWayTalkDialogHelper() {
    }

    public final boolean isShowing() {
        return dialogView != null;
    }

    /**
     * Removal failures are swallowed and the reference is cleared either way. onDismiss of the
     * dialog does not run here.
     */
    public final void dismiss(WindowManager windowManager) {
        if (dialogView == null) {
            return;
        }
        try {
            windowManager.removeView(dialogView);
        } catch (Exception ignored) {
        }
        dialogView = null;
    }

    /**
     * statusLabel is the microphone status the player reports. onDismiss runs when the dialog
     * closes through its button or Back, or when addView fails.
     */
    public final void show(Context context,
            WindowManager windowManager,
            String statusLabel,
            NoArgCallback onDismiss) {
        // Replace any open dialog rather than stacking a second window.
        dismiss(windowManager);

        Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
        float density = themedContext.getResources().getDisplayMetrics().density;
        SizeMapper pixelSize = new SizeMapper(density, 1);

        TextView title = new TextView(themedContext);
        title.setText("Two-Way Talk");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);

        TextView status = new TextView(themedContext);
        status.setText(statusLabel);
        status.setTextColor(Color.parseColor("#B3FFFFFF"));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setPadding(0, px(pixelSize, 8), 0, px(pixelSize, 16));

        TextView stopButton = new TextView(themedContext);
        stopButton.setText("Stop Talking");
        stopButton.setTextColor(Color.WHITE);
        stopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        stopButton.setTypeface(stopButton.getTypeface(), android.graphics.Typeface.BOLD);
        stopButton.setGravity(Gravity.CENTER);
        stopButton.setPadding(px(pixelSize, 24), px(pixelSize, 14), px(pixelSize, 24), px(pixelSize, 14));
        stopButton.setBackground(background(pixelSize, false));
        stopButton.setClickable(true);
        stopButton.setFocusable(true);
        stopButton.setFocusableInTouchMode(true);
        stopButton.setOnClickListener(new ClickHandler(windowManager, 1, onDismiss));
        stopButton.setOnKeyListener(new KeyListenerDispatcher(1));
        stopButton.setOnFocusChangeListener(new FocusChangeHandler(1, pixelSize));

        LinearLayout root = new LinearLayout(themedContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(pixelSize, 28), px(pixelSize, 24), px(pixelSize, 28), px(pixelSize, 24));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.parseColor("#F2141824"));
        cardBackground.setCornerRadius((float) px(pixelSize, 20));
        cardBackground.setStroke(px(pixelSize, 1), Color.parseColor("#33FFFFFF"));
        root.setBackground(cardBackground);
        root.addView(title);
        root.addView(status);
        root.addView(stopButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The root takes Back while the button does not yet hold focus.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(new DialogKeyListener(windowManager, onDismiss, 1));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(px(pixelSize, 420),
                WRAP_CONTENT,
                PopupPresentationPolicy.INSTANCE.overlayType(Build.VERSION.SDK_INT),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = px(pixelSize, 48);
        params.setTitle("DoorPop Talk");

        try {
            windowManager.addView(root, params);
            dialogView = root;
            // Kinds above 4 request focus on the text view, here after the window is attached.
            root.post(new TextViewRunnable(stopButton, 5));
        } catch (Exception ignored) {
            // If the window cannot be added, onDismiss runs at once, as if the dialog had closed.
            dialogView = null;
            onDismiss.invoke();
        }
    }

    private static int px(SizeMapper pixelSize, int dp) {
        return ((Number) pixelSize.invoke(dp)).intValue();
    }

    private static GradientDrawable background(SizeMapper pixelSize, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(focused ? "#FFE53935" : "#33FFFFFF"));
        drawable.setCornerRadius(px(pixelSize, 14));
        return drawable;
    }

    /**
     * The button's click: close the window, then run the dialog's onDismiss.
     */
    static void dismissThenInvoke(WindowManager windowManager, NoArgCallback callback, View view) {
        INSTANCE.dismiss(windowManager);
        callback.invoke();
    }

    static boolean handleBackKey(WindowManager windowManager,
            NoArgCallback callback,
            View view,
            int keyCode,
            KeyEvent event) {
        // Only a Back release closes the dialog and is consumed. Everything else passes on.
        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        dismissThenInvoke(windowManager, callback, view);
        return true;
    }

    /**
     * The focused button turns red and grows 3%.
     */
    static void applyFocusState(SizeMapper pixelSize, View view, boolean hasFocus) {
        view.setBackground(background(pixelSize, hasFocus));
        float scale = hasFocus ? 1.03f : 1.0f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * The button holds focus, so Back reaches it rather than the root: centre, Enter and Back all
     * click it on release, which closes the dialog. Their presses are consumed too.
     */
    static boolean handleSelectKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
                && keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            view.performClick();
        }
        return true;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 1dp gives 2px and 14dp gives 21px.
     */
    static Object scalePixels(float scale, int value) {
        return (int) (value * scale + 0.5f);
    }

    static void requestTextFocus(TextView view) {
        view.requestFocus();
    }
}
