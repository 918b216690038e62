package com.vallevan.colossalquarry.rig;

/** How a Redstone Port gates a run. */
public enum RedstoneMode {
    /** Ignore redstone entirely. The default. */
    IGNORE("ignore"),
    /** Run only while powered. */
    RUN_WHEN_POWERED("powered"),
    /** Run only while not powered. */
    RUN_WHEN_NOT_POWERED("not_powered");

    public final String id;

    RedstoneMode(String id) {
        this.id = id;
    }

    /** Whether this mode lets the rig run, given whether it is powered. */
    public boolean allows(boolean powered) {
        // The switch must cover every constant, so adding a mode without a case here will not
        // compile.
        return switch (this) {
            case IGNORE -> true;
            case RUN_WHEN_POWERED -> powered;
            case RUN_WHEN_NOT_POWERED -> !powered;
        };
    }

    /** The next mode in cycle order. */
    public RedstoneMode next() {
        // Cycles IGNORE → RUN_WHEN_POWERED → RUN_WHEN_NOT_POWERED → IGNORE, in declaration order.
        return values()[(ordinal() + 1) % values().length];
    }

    public static RedstoneMode byId(String id) {
        for (RedstoneMode m : values()) if (m.id.equals(id)) return m;
        // A null id also falls back here, since equals(null) is false.
        return IGNORE; // unknown ids fall back to the default
    }
}
