/*
 * Builds the native live-view layer for one Flutter platform view: a black full-size frame holding
 * an image view, a centred status text and a corner badge. The constructor hands all four views to
 * the shared live-view controller, and dispose unregisters them, so each instance must be disposed
 * once Flutter drops it. Flutter displays whatever getView returns, which is the root frame.
 */
package com.example.doorpopuptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.flutter.plugin.platform.PlatformView;

/**
 * The Android view hosted by Flutter's native platform-view node.
 */
final class DoorPopLiveViewPlatformView implements PlatformView {

    private final FrameLayout root;
    private final ImageView imageView;
    private final TextView placeholder;
    private final TextView liveBadge;

    public DoorPopLiveViewPlatformView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        // The root fills the platform-view area.
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.setFocusable(false);
        frameLayout.setFocusableInTouchMode(false);
        // Blocking descendant focus, together with the unfocusable root, keeps input focus away
        // from this view and its children.
        frameLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.root = frameLayout;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starts gone while the placeholder shows; this class never changes either visibility
        // after construction.
        imageView.setVisibility(ImageView.GONE);
        this.imageView = imageView;

        TextView placeholder = new TextView(context);
        placeholder.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        placeholder.setText("Connecting...");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setTextSize(18.0F);
        placeholder.setVisibility(TextView.VISIBLE);
        this.placeholder = placeholder;

        TextView liveBadge = new TextView(context);
        // Converts dp to pixels by truncation: at density 1.5 the margin is 36 px and the paddings
        // 24 and 12 px; at 1.33, 24 dp gives 31 px.
        float scale = context.getResources().getDisplayMetrics().density;
        int margin = (int) (24 * scale);
        int horizontalPad = (int) (16 * scale);
        int verticalPad = (int) (8 * scale);

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        badgeParams.gravity = Gravity.TOP | Gravity.END;
        badgeParams.setMargins(0, margin, margin, 0);

        liveBadge.setLayoutParams(badgeParams);
        liveBadge.setText("LIVE");
        liveBadge.setTextColor(Color.WHITE);
        // Color.parseColor reads eight hex digits as alpha then RGB, so the badge background is
        // partly transparent.
        liveBadge.setBackgroundColor(Color.parseColor("#CCE53935"));
        liveBadge.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
        liveBadge.setVisibility(TextView.GONE);
        this.liveBadge = liveBadge;

        // FrameLayout draws children in add order, so the placeholder and badge are painted over
        // the image.
        this.root.addView(this.imageView);
        this.root.addView(this.placeholder);
        this.root.addView(this.liveBadge);

        DoorPopLiveViewController.INSTANCE.attachHost(this.root, this.imageView, this.placeholder, this.liveBadge);
    }

    @Override
    public View getView() {
        return this.root;
    }

    @Override
    public void dispose() {
        // Passes the same root object that attachHost received.
        DoorPopLiveViewController.INSTANCE.detachHost(this.root);
    }
}
