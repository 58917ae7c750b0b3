package com.example.doorpopuptv;

/** Unary function — overlay route handler or collection element formatter. */
public final class ElementStringFunction implements c3.l_2 {

    static final int KIND_OVERLAY = 0;

    public final int kind;
    public final Object owner;

    public ElementStringFunction(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            case KIND_OVERLAY: return MainActivity.openOverlaySettingsRoute((MainActivity) owner, (OverlaySettingsRoutes.Route) arg);
            // The identity check against the owner prints a self-reference as a fixed label rather
            // than as its own string form.
            default: return arg == (r2.c_2) owner ? "(this Collection)" : String.valueOf(arg);
        }
    }
}
