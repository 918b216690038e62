package com.vallevan.colossalquarry.rig;

/** How an energy port couples with the quarry. */
public enum EnergyPortMode {
    /** Accepts power from the outer face. */
    INPUT("input"),
    /** Sends power out of the outer face. */
    OUTPUT("output");

    public final String id;

    EnergyPortMode(String id) {
        this.id = id;
    }

    /** The next mode in cycle order, so a step flips input ↔ output. */
    public EnergyPortMode next() {
        // With two modes, (ordinal + 1) % 2 flips between them. A third constant would turn this
        // into a three-step cycle.
        return values()[(ordinal() + 1) % values().length];
    }

    public static EnergyPortMode byId(String id) {
        for (EnergyPortMode m : values()) if (m.id.equals(id)) return m;
        // A null id also lands here, since equals(null) is false.
        return INPUT; // unknown ids fall back to the default
    }
}
