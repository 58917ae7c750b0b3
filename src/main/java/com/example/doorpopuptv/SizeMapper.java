package com.example.doorpopuptv;

/** Unary dp/pixel mappers — scale a row height or a pixel value by the display density. */
public final class SizeMapper implements callbacks.SingleArgCallback {

    static final int KIND_DP = 0;

    public final int kind;
    public final float scale;

    public SizeMapper(float scale, int kind) {
        this.kind = kind;
        this.scale = scale;
    }

    @Override
    public Object invoke(Object arg) {
        // The argument is unboxed before the switch, so a null argument throws
        // NullPointerException for every kind.
        int intValue = (Integer) arg;
        switch (this.kind) {
            case KIND_DP: return SilentModeDialogHelper.dpToPixels(this.scale, intValue);
            default: return TwoWayTalkDialogHelper.scalePixels(this.scale, intValue);
        }
    }
}
