/*
 * Platform-view factory that builds a new live-view host for each request, ignoring the view id
 * and creation arguments; arguments are decoded with Flutter's standard message codec.
 */
package com.example.doorpopuptv;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Builds [DoorPopLiveViewPlatformView] instances on demand.
 */
public final class DoorPopLiveViewFactory extends PlatformViewFactory {

    public DoorPopLiveViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new DoorPopLiveViewPlatformView(context);
    }
}
