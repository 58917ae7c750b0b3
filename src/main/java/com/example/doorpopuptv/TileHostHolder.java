package com.example.doorpopuptv;

/** Holds a reference to a {@link MultiViewTileHost}. */
public final class TileHostHolder implements c3.r_2 {

    /** The owning host. */
    public final MultiViewTileHost host;

    /**
     * Keeps the given host in a final field that is never reassigned.
     */
    public TileHostHolder(MultiViewTileHost host) {
        this.host = host;
    }
}
