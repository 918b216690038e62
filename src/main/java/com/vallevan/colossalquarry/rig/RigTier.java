/*
 * Lists the rig tiers, each with an id and built-in default TierStats. Shell geometry comes from
 * those defaults, while stats() reads the server config.
 */
package com.vallevan.colossalquarry.rig;

import com.vallevan.colossalquarry.config.ServerConfig;

import org.jetbrains.annotations.Nullable;

public enum RigTier {
    QUARRY_RIG("quarry_rig", new TierStats(5, 4.0, 4, 256, 6, 27, 16, 1_000_000, 20_000, 20_000));

    /** The smallest tier, also the fallback for unknown ids. */
    public static final RigTier SMALLEST = QUARRY_RIG;

    public final String id;
    public final TierStats defaults;

    RigTier(String id, TierStats defaults) {
        this.id = id;
        this.defaults = defaults;
    }

    /**
     * Looks the values up in the server config at each call rather than returning the built-in
     * defaults.
     */
    public TierStats stats() {
        return ServerConfig.INSTANCE.stats(this);
    }

    /**
     * Taken from the built-in defaults, so the shell scan does not change with the server config.
     */
    public int shellSize() {
        return defaults.shellSize();
    }

    /**
     * A null or unknown id never matches, because String.equals(null) is false, so the call
     * returns SMALLEST.
     */
    public static RigTier byId(@Nullable String id) {
        for (RigTier tier : values()) {
            if (tier.id.equals(id)) return tier;
        }
        return SMALLEST;
    }

    /** Largest shell size across all tiers. */
    public static int largestShell() {
        // Starting from zero, the loop keeps the largest shell size found.
        int max = 0;
        for (RigTier tier : values()) max = Math.max(max, tier.shellSize());
        return max;
    }
}
