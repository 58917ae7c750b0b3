/*
 * Builds a full-screen overlay window that lets a remote-control user pick a silent mode setting,
 * and removes it again. show first dismisses any earlier dialog. It then builds a header and a
 * scrolling column of option cards, links D-pad focus among the cards, and adds the root to the
 * WindowManager, keeping it in the static dialogView that dismiss later removes. Picking an option
 * runs an action method that sets SilentModeManager state (except Cancel), calls onTurnOnClicked,
 * removes the window and then calls onDismiss. Back on a card or on the root removes the window
 * and calls onDismiss.
 */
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import callbacks.NoArgCallback;
import callbacks.SingleArgCallback;

import collectionutil.ListLookups;

import core.ValuePair;
import common.VoidResult;

import java.util.ArrayList;
import java.util.List;

public final class SilentModeDialogHelper {
    /**
     * Stateless singleton; instance methods such as dismiss and createOptionCard are reached
     * through INSTANCE, including from the static action methods.
     */
    public static final SilentModeDialogHelper INSTANCE = new SilentModeDialogHelper();
    /**
     * The overlay root currently added to the WindowManager, or null. It is shared across calls,
     * so show can remove a previous dialog before adding a new one.
     */
    private static View dialogView;

    private SilentModeDialogHelper() {
    }

    /**
     * Returns at once when nothing is shown, which is the usual case when show calls it first.
     */
    public final void dismiss(WindowManager windowManager) {
        if (dialogView == null) {
            return;
        }
        // An exception from removeView, for example when the view is no longer attached, is
        // swallowed so the field below is still cleared.
        try {
            windowManager.removeView(dialogView);
        } catch (Exception ignored) {
        }
        // Cleared even after a failed removal, so a later call does not try to remove this view
        // again.
        dialogView = null;
    }

    /**
     * onTurnOnClicked runs after every option that changes silent mode, including turning it off.
     * onDismiss runs once whenever the window goes away through an option, Cancel, Back, or a
     * failed add.
     */
    public final void show(Context context,
            WindowManager windowManager,
            boolean showTurnOffOption,
            NoArgCallback onTurnOnClicked,
            NoArgCallback onDismiss) {
        // Removes a dialog that is already shown, so at most one exists; that earlier dialog's
        // onDismiss is not called here.
        dismiss(windowManager);

        // The Theme_DeviceDefault wrapper gives these programmatically created views
        // device-default styling, whatever the caller's theme.
        Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
        float density = themedContext.getResources().getDisplayMetrics().density;

        // Captured once; the card height cap below is 88 percent of this value.
        int screenHeight = themedContext.getResources().getDisplayMetrics().heightPixels;
        // Adapter for the helper methods that take a callback: it converts a dp Number to pixels
        // with the captured density, so 24 at density 2.0 gives 48.
        SingleArgCallback pixelSize = value -> dpToPixels(density, ((Number) value).intValue());

        LinearLayout header = new LinearLayout(themedContext);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(SilentModeDialogHelper.dpToPixels(density, 28),
                SilentModeDialogHelper.dpToPixels(density, 24),
                SilentModeDialogHelper.dpToPixels(density, 28),
                SilentModeDialogHelper.dpToPixels(density, 8));
        header.setFocusable(false);


        TextView title = new TextView(themedContext);
        title.setText("Silent Mode");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        header.addView(title);

        TextView subtitle = new TextView(themedContext);
        subtitle.setText("Pause DoorPop popup notifications");
        subtitle.setTextColor(Color.parseColor("#B3FFFFFF"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle.setPadding(0,
                SilentModeDialogHelper.dpToPixels(density, 8),
                0,
                SilentModeDialogHelper.dpToPixels(density, 12));
        header.addView(subtitle);

        // Each entry pairs a card label with the action run on click, in display order, with
        // Cancel last.
        ArrayList<ValuePair<String, NoArgCallback>> items = new ArrayList<>();
        // Only when this is true does a first card offer switching silent mode off.
        if (showTurnOffOption) {
            items.add(new ValuePair<>("✅ Turn Notifications Back On",
                    () -> disableSilentAction(context, onTurnOnClicked, windowManager, onDismiss)));
        }
        items.add(new ValuePair<>("Until I turn it off",
                () -> enablePermanentAction(context, onTurnOnClicked, windowManager, onDismiss)));
        items.add(new ValuePair<>("1 hour",
                () -> enableHourAction(context, onTurnOnClicked, windowManager, onDismiss)));
        items.add(new ValuePair<>("3 hours",
                () -> enableThreeHoursAction(context, onTurnOnClicked, windowManager, onDismiss)));
        items.add(new ValuePair<>("Until TV turns off",
                () -> enableUntilTvOffAction(context, onTurnOnClicked, windowManager, onDismiss)));
        items.add(new ValuePair<>("Cancel", () -> cancelAction(windowManager, onDismiss)));

        LinearLayout options = new LinearLayout(themedContext);
        options.setOrientation(LinearLayout.VERTICAL);
        options.setPadding(SilentModeDialogHelper.dpToPixels(density, 28),
                SilentModeDialogHelper.dpToPixels(density, 8),
                SilentModeDialogHelper.dpToPixels(density, 28),
                SilentModeDialogHelper.dpToPixels(density, 24));
        options.setFocusable(false);

        ArrayList<TextView> optionCards = new ArrayList<>();

        int index = 0;
        for (ValuePair<String, NoArgCallback> entry : items) {
            TextView card = INSTANCE.createOptionCard(
                    themedContext,
                    entry.first,
                    pixelSize,
                    entry.second);
            optionCards.add(card);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // The first card has no top margin and each later card has 12 dp, which is 24 px at
            // density 2.0.
            cardParams.topMargin = index == 0
                    ? 0
                    : SilentModeDialogHelper.dpToPixels(density, 12);
            options.addView(card, cardParams);
            index++;
        }

        ScrollView scrollView = new ScrollView(themedContext);
        scrollView.setFillViewport(false);
        scrollView.setFocusable(false);
        // The scroll view is not focusable itself and lets its card children take focus first, so
        // D-pad focus lands on a card.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        scrollView.addView(options, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Chain D-pad focus vertically and keep it inside the list
        int lastIndex = optionCards.size();
        // The next-focus ids rely on the ids generated in createOptionCard. Up from the first
        // card, down from the last, and left and right from every card all point back to the same
        // card.
        int i = 0;
        while (i < lastIndex) {
            TextView card = optionCards.get(i);
            if (i > 0) {
                card.setNextFocusUpId(optionCards.get(i - 1).getId());
            } else {
                card.setNextFocusUpId(card.getId());
            }
            if (i < optionCards.size() - 1) {
                card.setNextFocusDownId(optionCards.get(i + 1).getId());
            } else {
                card.setNextFocusDownId(card.getId());
            }
            card.setNextFocusLeftId(card.getId());
            card.setNextFocusRightId(card.getId());
            // Back reaches the focused card, not the root, so the card closes the dialog on Back.
            card.setOnKeyListener((v, keyCode, event) -> handleCardKey(v, keyCode, event)
                    || handleBackKey(windowManager, onDismiss, v, keyCode, event));
            // On focus the card switches to the blue drawable and grows by 3 percent. Losing focus
            // restores the translucent drawable and scale 1.0. New drawables are built on each
            // change.
            card.setOnFocusChangeListener((view, hasFocus) -> {
                view.setBackground(hasFocus
                        ? INSTANCE.focusedBackground(pixelSize)
                        : INSTANCE.unfocusedBackground(pixelSize));
                float scale = hasFocus ? 1.03f : 1.0f;
                view.setScaleX(scale);
                view.setScaleY(scale);
                if (hasFocus) {
                    Runnable runnable = () -> {
                        // The scroll target is the card's top within options plus the top of
                        // options, minus 24 dp, clamped at 0. For the first card at 0 with density
                        // 2.0 this gives -48, so the view scrolls to 0.
                        int top = options.getTop() + view.getTop() - dpToPixels(density, 24);
                        scrollView.smoothScrollTo(0, top < 0 ? 0 : top);
                    };
                    // Posted so the scroll runs after the current focus change and uses the layout
                    // positions available by then.
                    scrollView.post(runnable);
                }
            });
            i++;
        }

        LinearLayout root = new LinearLayout(themedContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#CC000000"));
        root.setPadding(SilentModeDialogHelper.dpToPixels(density, 48),
                SilentModeDialogHelper.dpToPixels(density, 32),
                SilentModeDialogHelper.dpToPixels(density, 48),
                SilentModeDialogHelper.dpToPixels(density, 32));

        LinearLayout card = new LinearLayout(themedContext);
        card.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.parseColor("#F2141824"));
        cardBackground.setCornerRadius((float) SilentModeDialogHelper.dpToPixels(density, 20));
        cardBackground.setStroke(SilentModeDialogHelper.dpToPixels(density, 1),
                Color.parseColor("#33FFFFFF"));
        card.setBackground(cardBackground);
        card.setFocusable(false);
        card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view take whatever card height the header
        // leaves. When the card is capped, the options scroll instead of overflowing.
        card.addView(scrollView,
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));

        // Height cap, truncated to int: a 1080 px tall screen gives 950 px.
        int maxCardHeight = (int) (screenHeight * 0.88f);

        // Shrink the card to its content once laid out, capped at maxCardHeight
        card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the resize runs once; setLayoutParams below
                // triggers another layout that would otherwise call it again.
                card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Inside a ScrollView, options is measured to hold all cards, so this is the full
                // content height. On a 1080 px screen, a 200 px header with 700 px of options
                // gives 900, while 1000 px of options is capped at 950.
                int idealHeight = header.getHeight() + options.getHeight();
                if (idealHeight > maxCardHeight) {
                    idealHeight = maxCardHeight;
                }
                LinearLayout.LayoutParams cardLp = (LinearLayout.LayoutParams) card.getLayoutParams();
                // Skips setLayoutParams when the height already matches, which avoids an extra
                // layout pass.
                if (cardLp.height != idealHeight) {
                    cardLp.height = idealHeight;
                    card.setLayoutParams(cardLp);
                }
            }
        });

        // The card starts 560 dp wide (1120 px at density 2.0) and at the full cap height; the
        // layout listener then shrinks it to its content.
        root.addView(card, new LinearLayout.LayoutParams(
                SilentModeDialogHelper.dpToPixels(density, 560),
                maxCardHeight));

        // The root is focusable, so Back still reaches a key listener when no card holds focus.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener((v, keyCode, event) -> handleBackKey(windowManager, onDismiss, v, keyCode, event));

        int overlayType = PopupPresentationPolicy.INSTANCE.overlayType(Build.VERSION.SDK_INT);
        // FLAG_NOT_FOCUSABLE is not set, so the window can take key focus and receive D-pad and
        // Back events. MATCH_PARENT makes it cover the screen behind the dimmed background.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(MATCH_PARENT,
                MATCH_PARENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        params.setTitle("DoorPop Silent Mode");

        // dialogView is set only after addView succeeds, so dismiss never removes a view that was
        // never added.
        try {
            windowManager.addView(root, params);
            dialogView = root;
            // Deferred to the root's message queue so the first card is attached when it asks for
            // focus.
            root.post(() -> requestFirstFocus(optionCards));
        } catch (Exception ignored) {
            // If adding fails, for example when overlay permission is missing, no dialog exists,
            // but onDismiss is still called so the caller's flow ends.
            dialogView = null;
            onDismiss.invoke();
        }
    }

    /**
     * Builds one focusable, clickable card with its own generated id, which the focus chain in
     * show depends on. A touch, Enter or D-pad center all run onClick.
     */
    private final TextView createOptionCard(Context context,
            String label,
            SingleArgCallback pixelSize,
            NoArgCallback onClick) {
        TextView card = new TextView(context);
        card.setId(View.generateViewId());
        card.setText(label);
        card.setTextColor(Color.WHITE);
        card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        card.setTypeface(card.getTypeface(), android.graphics.Typeface.BOLD);
        card.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        card.setPadding(((Number) pixelSize.invoke(24)).intValue(),
                ((Number) pixelSize.invoke(22)).intValue(),
                ((Number) pixelSize.invoke(24)).intValue(),
                ((Number) pixelSize.invoke(22)).intValue());
        card.setBackground(unfocusedBackground(pixelSize));
        card.setClickable(true);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setOnClickListener(view -> onClick.invoke());
        // Handles selection keys only; show replaces this listener with one that also handles
        // Back.
        card.setOnKeyListener(SilentModeDialogHelper::handleCardKey);
        return card;
    }

    /**
     * Creates a new drawable on each call, so no two cards or focus states share one instance. The
     * 14 dp radius and 1 dp stroke are truncated to pixels, so at density 0.75 the stroke is 0 px.
     */
    private final GradientDrawable unfocusedBackground(SingleArgCallback pixelSize) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#33FFFFFF"));
        drawable.setCornerRadius(((Number) pixelSize.invoke(14)).intValue());
        drawable.setStroke(((Number) pixelSize.invoke(1)).intValue(), Color.parseColor("#44FFFFFF"));
        return drawable;
    }

    /**
     * Same order as the other enable actions: set the silent mode in SilentModeManager, call
     * onTurnOnClicked, remove the window, then call onDismiss.
     */
    static VoidResult enableUntilTvOffAction(Context context,
            NoArgCallback onTurnOnClicked,
            WindowManager windowManager,
            NoArgCallback onDismiss) {
        SilentModeManager.Companion.get(context).enableUntilTvOff();
        onTurnOnClicked.invoke();
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    static VoidResult enablePermanentAction(Context context,
            NoArgCallback onTurnOnClicked,
            WindowManager windowManager,
            NoArgCallback onDismiss) {
        SilentModeManager.Companion.get(context).enablePermanent();
        onTurnOnClicked.invoke();
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    /**
     * A solid blue fill with the same 14 dp corner radius and no stroke marks the focused card.
     */
    private GradientDrawable focusedBackground(SingleArgCallback pixelSize) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#FF2196F3"));
        drawable.setCornerRadius(((Number) pixelSize.invoke(14)).intValue());
        return drawable;
    }

    /**
     * Switches silent mode off, then follows the same order as the enable actions, including the
     * call to onTurnOnClicked.
     */
    static VoidResult disableSilentAction(Context context,
            NoArgCallback onTurnOnClicked,
            WindowManager windowManager,
            NoArgCallback onDismiss) {
        SilentModeManager.Companion.get(context).disable();
        onTurnOnClicked.invoke();
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    // Select the focused card on D-pad center / Enter key release; Back is handled by the listener set in show
    static boolean handleCardKey(View view, int keyCode, KeyEvent event) {
        // Only a key release is acted on; presses and repeats return false, so default handling
        // still sees them.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Routes the key through the click listener, so key and touch run the same action.
            view.performClick();
            return true;
        }
        // Back is left unconsumed so the combined listener in show passes it on to handleBackKey.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return false;
    }

    /**
     * Gives the first card initial focus; an empty list leaves focus unchanged.
     */
    private static void requestFirstFocus(List<TextView> cards) {
        TextView first = ListLookups.firstOrNull(cards);
        if (first != null) {
            first.requestFocus();
        }
    }

    static VoidResult enableHourAction(Context context,
            NoArgCallback onTurnOnClicked,
            WindowManager windowManager,
            NoArgCallback onDismiss) {
        SilentModeManager.Companion.get(context).enableForHour();
        onTurnOnClicked.invoke();
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    /**
     * Consumes a Back release by removing the window and calling onDismiss. Any other key, and the
     * Back press itself, return false.
     */
    static boolean handleBackKey(WindowManager windowManager,
            NoArgCallback onDismiss,
            View view,
            int keyCode,
            KeyEvent event) {
        // The Back press is not consumed here, so only its release closes the dialog.
        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return true;
    }

    static VoidResult enableThreeHoursAction(Context context,
            NoArgCallback onTurnOnClicked,
            WindowManager windowManager,
            NoArgCallback onDismiss) {
        SilentModeManager.Companion.get(context).enableForThreeHours();
        onTurnOnClicked.invoke();
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    /**
     * Leaves silent mode unchanged and skips onTurnOnClicked; it only removes the window and
     * reports the dismissal.
     */
    private static VoidResult cancelAction(WindowManager windowManager, NoArgCallback onDismiss) {
        INSTANCE.dismiss(windowManager);
        onDismiss.invoke();
        return VoidResult.INSTANCE;
    }

    /**
     * Multiplies, then truncates toward zero: 28 dp at density 1.5 gives 42 px, and 1 dp at
     * density 1.5 gives 1.
     */
    static int dpToPixels(float density, int dp) {
        return (int) (((float) dp) * density);
    }
}
