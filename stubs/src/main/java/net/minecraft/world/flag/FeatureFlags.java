// Stand-in for Minecraft 1.21.1's FeatureFlags: the default flag set (no experimental features exist here).
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.EMPTY;
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.EMPTY;

    private FeatureFlags() {
    }
}
