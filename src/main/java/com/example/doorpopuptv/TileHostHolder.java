package com.example.doorpopuptv;

/** Holds a reference to a {@link MultiViewTileHost}. */
public final class TileHostHolder implements core.CallbackMarker {

    /** The owning host. */
    public final MultiViewTileHost host;

    /**
     * Keeps the given host in a final field that is never reassigned.
     */
    public TileHostHolder(MultiViewTileHost host) {
        this.host = host;
    }
}
