/*
 * Creates one multi-view tile per platform-view request, naming it by the tileId entry of a map
 * argument or, when the argument is not a map or the entry is absent, by the view id.
 */
package com.example.doorpopuptv;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** Constructs one native multi-view tile from Flutter creation parameters. */
public final class DoorPopMultiViewFactory extends PlatformViewFactory {

    public DoorPopMultiViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map map = args instanceof Map ? (Map) args : null;
        String tileId = null;
        if (map != null) {
            Object tileIdValue = map.get("tileId");
            if (tileIdValue != null) {
                tileId = tileIdValue.toString();
            }
        }
        // Fallback example: viewId 3 with no tileId gives "tile-3"; any non-null tileId value is
        // used through its toString.
        String resolvedTileId = tileId != null ? tileId : "tile-" + viewId;
        return new DoorPopMultiViewPlatformView(context, resolvedTileId, viewId);
    }
}
