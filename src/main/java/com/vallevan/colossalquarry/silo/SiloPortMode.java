package com.vallevan.colossalquarry.silo;

import net.minecraft.util.StringRepresentable;

/** Mode of a silo port: PIPE accepts inserts and allows extracts, PUSH only allows extracts,
 *  INPUT only accepts inserts. */
public enum SiloPortMode implements StringRepresentable {
    /**
     * Declaration order is the cycle order of next(). getSerializedName returns id, so renaming an
     * id changes the stored form.
     */
    PIPE("pipe"),
    PUSH("push"),
    INPUT("input");

    public final String id;

    SiloPortMode(String id) {
        this.id = id;
    }

    public SiloPortMode next() {
        // Wraps from INPUT back to PIPE.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Whether inserts are accepted (every mode but PUSH). */
    public boolean canInsert() {
        return this != PUSH;
    }

    /** Whether extracts are allowed (every mode but INPUT). */
    public boolean canExtract() {
        return this != INPUT;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
