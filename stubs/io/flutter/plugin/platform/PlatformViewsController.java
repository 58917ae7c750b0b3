// Stand-in for io.flutter.plugin.platform.PlatformViewsController (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the platform views Dart asks for and, while a FlutterActivity is attached, embeds them
 * in its content view. Destroying the engine disposes them.
 */
public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final List<PlatformView> views = new CopyOnWriteArrayList<>();
    private final Context applicationContext;
    private volatile ViewGroup host;

    public PlatformViewsController(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Called by FlutterActivity with the view that platform views are embedded in. */
    public void attachToView(ViewGroup host) {
        this.host = host;
    }

    public void detachFromView() {
        host = null;
    }

    /**
     * Dart's side: creates a view of viewType and embeds it in the attached activity. A null
     * context means the attached activity's, or the application's when none is attached (the view
     * is then left unattached).
     */
    public PlatformView createView(String viewType, int viewId, Object args, Context context) {
        PlatformViewFactory factory = registry.factory(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        ViewGroup target = host;
        if (context == null) {
            context = target != null ? target.getContext() : applicationContext;
        }
        PlatformView view = factory.create(context, viewId, args);
        views.add(view);
        if (target != null) {
            target.addView(view.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    /** Called by FlutterEngine.destroy(). */
    public void disposeAll() {
        for (PlatformView view : views) {
            ViewParent parent = view.getView().getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view.getView());
            view.dispose();
        }
        views.clear();
    }
}
