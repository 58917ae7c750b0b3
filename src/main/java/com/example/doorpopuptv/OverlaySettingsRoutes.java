/*
 * Picks which settings screen to open for the overlay permission, walking the routes in
 * declaration order and skipping those the caller marked as not showing the overlay. open
 * dispatches the first route whose launch callback returns true, and markLastLaunchNotVisible
 * excludes that route and recomputes whether both overlay routes are excluded; when they are, the
 * next open clears the exclusions and starts over.
 */
package com.example.doorpopuptv;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import callbacks.SingleArgCallback;

import enumlist.EnumEntryList;
import enumutil.EnumEntryFactory;

import listutil.ListFactory;

/** Tracks settings routes that opened but did not reveal this app's overlay.
 * <p>Routes marked as not visible are skipped on later opens. Once all overlay
 * routes have failed, the next open starts over with every route.</p>
 *  */
public final class OverlaySettingsRoutes {

    public enum Route {
        PACKAGE_OVERLAY("package-specific"),
        GENERAL_OVERLAY("general-overlay"),
        APPS_SETTINGS("apps-special-access"),
        APP_DETAILS("app-details");

        private static final EnumEntryList entries = EnumEntryFactory.create(values());
        private final String logName;

        Route(String logName) {
            this.logName = logName;
        }

        public static EnumEntryList getEntries() {
            return entries;
        }

        public final String getLogName() {
            return this.logName;
        }
    }

    private final Set<Route> ignoredLaunches = new LinkedHashSet<>();
    private final List<Route> overlayRoutes = ListFactory.listOf(new Route[]{Route.PACKAGE_OVERLAY, Route.GENERAL_OVERLAY});
    private Route lastDispatched;
    private boolean allLaunchesFailed;

    public final boolean getAllLaunchesFailed() { return this.allLaunchesFailed; }

    /**
     * Example: PACKAGE_OVERLAY then GENERAL_OVERLAY each marked not visible leaves both ignored,
     * so allLaunchesFailed becomes true; marking an app-settings route alone does not set it.
     */
    public final void markLastLaunchNotVisible() {
        Route route = this.lastDispatched;
        if (route != null) {
            this.ignoredLaunches.add(route);
        }
        List<Route> list = this.overlayRoutes;
        boolean allOverlayRoutesIgnored = true;
        if (list == null || !list.isEmpty()) {
            Iterator<Route> it = list.iterator();
            while (it.hasNext()) {
                if (!this.ignoredLaunches.contains(it.next())) {
                    allOverlayRoutesIgnored = false;
                    break;
                }
            }
        }
        this.allLaunchesFailed = allOverlayRoutesIgnored;
    }

    public final boolean open(SingleArgCallback launch) {
        if (this.allLaunchesFailed) {
            this.ignoredLaunches.clear();
        }
        // Reaching either non-overlay route sets allLaunchesFailed before trying it, so a launch
        // through an app-settings route still leaves it true and the following open resets the
        // exclusions.
        for (Route route : Route.values()) {
            if (!this.overlayRoutes.contains(route)) {
                this.allLaunchesFailed = true;
            }
            if (!this.ignoredLaunches.contains(route) && ((Boolean) launch.invoke(route)).booleanValue()) {
                this.lastDispatched = route;
                if (this.overlayRoutes.contains(route)) {
                    this.allLaunchesFailed = false;
                }
                return true;
            }
        }
        // Nothing launched: the flag makes the next open retry every route.
        this.allLaunchesFailed = true;
        return false;
    }
}
