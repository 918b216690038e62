/*
 * Item port direction, kept as a string id and cycled between two modes.
 */
package com.vallevan.colossalquarry.rig;

/** How an item port moves items. */
public enum ItemPortMode {
    /** Default. */
    PULL("pull"),
    PUSH("push");

    public final String id;

    ItemPortMode(String id) {
        this.id = id;
    }

    /**
     * Wraps, so PUSH steps back to PULL.
     */
    public ItemPortMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static ItemPortMode byId(String id) {
        for (ItemPortMode m : values()) if (m.id.equals(id)) return m;
        // Unknown ids give PULL.
        return PULL;
    }
}
