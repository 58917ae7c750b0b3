/*
 * Builds one native tile for Flutter: an outer frame returned to Flutter wraps an inner black
 * frame holding a cropped image, a centred status text and a hidden badge. The inner views are
 * bundled into a MultiViewTileHost together with the tile id, view id and application context.
 * That host is attached to the shared multi-view controller on construction and detached on
 * dispose, so each instance owns exactly one host for its lifetime.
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

import java.util.Objects;

/** One Android View embedded in the Flutter tile. */
final class DoorPopMultiViewPlatformView implements PlatformView {
    private final MultiViewTileHost host;
    private final FrameLayout platformRoot;
    private final FrameLayout root;
    private final ImageView image;
    private final TextView placeholder;
    private final TextView badge;

    public DoorPopMultiViewPlatformView(Context context, String tileId, int viewId) {
        FrameLayout platformFrameLayout = new FrameLayout(context);
        platformFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        platformFrameLayout.setFocusable(false);
        // Both frames block descendant focus so no child inside the tile takes input focus.
        platformFrameLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.platformRoot = platformFrameLayout;

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.root = root;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Crops to fill the tile, unlike the single live view, which fits the whole picture.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.BLACK);
        this.image = imageView;

        TextView placeholder = new TextView(context);
        placeholder.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        placeholder.setText("Connecting…");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setVisibility(TextView.VISIBLE);
        this.placeholder = placeholder;

        // A bare, hidden badge; no text, colour or layout parameters are set here.
        TextView badge = new TextView(context);
        badge.setVisibility(TextView.GONE);
        this.badge = badge;

        // Built before the views are attached to the frames; requireNonNull throws
        // NullPointerException if the context has no application context. The host receives the
        // inner root, not the outer frame.
        MultiViewTileHost host = new MultiViewTileHost(
            tileId,
            viewId,
            Objects.requireNonNull(context.getApplicationContext()),
            this.root,
            this.image,
            this.placeholder,
            this.badge
        );
        this.host = host;

        // The outer frame holds only the inner root; getView returns the outer frame.
        this.platformRoot.addView(this.root);
        this.root.addView(this.image);
        this.root.addView(this.placeholder);
        this.root.addView(this.badge);
        DoorPopMultiViewController.INSTANCE.attach$app_googleRelease(host);
    }

    @Override
    public View getView() {
        return this.platformRoot;
    }

    @Override
    public void dispose() {
        DoorPopMultiViewController.INSTANCE.detach$app_googleRelease(this.host);
    }
}
