package com.vallevan.colossalquarry.rig;

/** Role of a multiblock part. */
public enum PartType {
    /**
     * Only CASING may sit off the outer face.
     */
    CASING(false),
    CONTROLLER(true),
    ENERGY_PORT(true),
    ITEM_PORT(true),
    REDSTONE_PORT(true),
    FLUID_PORT(true);

    /** Must this part sit on the rig's outer face? */
    public final boolean faceOnly;

    PartType(boolean faceOnly) {
        this.faceOnly = faceOnly;
    }

    /** True for the port roles (casing/controller aren't). */
    public boolean isPort() {
        // CONTROLLER is face-only but not a port, so faceOnly and isPort are not interchangeable.
        return this == ENERGY_PORT || this == ITEM_PORT || this == REDSTONE_PORT
                || this == FLUID_PORT;
    }
}
