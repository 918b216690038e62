// Stand-in for Minecraft 1.21.1's FeatureFlagSet: kept only as a tag for MenuType; every feature counts as enabled.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

}
