package com.vallevan.colossalquarry.silo;

/** A cell of the silo: its structural casing, glass, a terminal or a port. */
public enum SiloPart {
    /**
     * CASING is the only part kind that is not restricted to faces.
     */
    CASING(false),
    GLASS(true),
    /** Face-only, like ports. */
    TERMINAL(true),
    /** Item port. */
    ITEM_PORT(true),
    /** Fluid port. */
    FLUID_PORT(true);

    /** Part kinds that may only occupy the faces. */
    public final boolean faceOnly;

    SiloPart(boolean faceOnly) {
        this.faceOnly = faceOnly;
    }

    public boolean isPort() {
        return this == ITEM_PORT || this == FLUID_PORT;
    }
}
