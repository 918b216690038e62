/*
 * Folds the upgrades installed in a quarry into a single record. of() walks the stacks, skips
 * empty ones and any for which get finds no upgrade, and merges each QuarryUpgrade field into
 * running totals. The void and sieve filters come from the first matching stack in iteration
 * order. The flag accessors then answer whether any installed upgrade granted an ability, and NONE
 * stands in as the neutral result.
 */
package com.vallevan.colossalquarry.upgrade;

import com.vallevan.colossalquarry.platform.Platform;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Aggregated mining-affecting effects of a quarry's installed upgrades. Speed and energy
 * stack multiplicatively, fortune takes the maximum, silk touch is a flag that overrides fortune.
 */
public record UpgradeEffects(double speedMultiplier, double energyMultiplier, int fortune,
                             boolean silkTouch, int maxArea, Set<String> flags,
                             @Nullable VoidFilter voidFilter, @Nullable SieveFilter sieveFilter) {

    /**
     * Equal to what of() returns for an empty list of upgrades.
     */
    public static final UpgradeEffects NONE = new UpgradeEffects(1, 1, 0, false, 0, Set.of(),
        null, null);

    public static UpgradeEffects of(Iterable<ItemStack> upgrades) {
        double speed = 1, energy = 1;
        int fortune = 0, maxArea = 0;
        boolean silk = false;
        Set<String> flags = new HashSet<>();
        VoidFilter voidFilter = null;
        SieveFilter sieveFilter = null;
        for (ItemStack stack : upgrades) {
            QuarryUpgrade u = get(stack);
            if (u == null) continue;
            // Multiplicative, e.g. upgrades at 1.5 and 2.0 give 3.0, and any upgrade at 0 zeroes
            // the product.
            speed *= u.speedMultiplier();
            energy *= u.energyMultiplier();
            fortune = Math.max(fortune, u.fortune());
            silk |= u.silkTouch();
            // Largest area wins; 0 remains when no upgrade sets one.
            maxArea = Math.max(maxArea, u.maxArea());
            flags.addAll(u.flags());
            // Only the first void upgrade supplies the filter; a later void upgrade still adds its
            // flag, but its filter is ignored.
            if (voidFilter == null && u.has(QuarryUpgrade.VOID)) voidFilter = VoidFilter.of(stack);
            if (sieveFilter == null && u.has(QuarryUpgrade.ORE_SIEVE)) {
                sieveFilter = SieveFilter.of(stack);
            }
        }
        // For example, fortune 3 together with any silk touch upgrade yields fortune 0 with
        // silkTouch true.
        if (silk && fortune > 0) fortune = 0; // silk touch overrides fortune
        // An immutable copy, so the flag set cannot change after the effects are built.
        return new UpgradeEffects(speed, energy, fortune, silk, maxArea, Set.copyOf(flags),
            voidFilter, sieveFilter);
    }

    @Nullable
    public static QuarryUpgrade get(ItemStack stack) {
        // Empty stacks return null without consulting Platform, and of() skips any null result.
        return stack.isEmpty() ? null : Platform.upgradeOf(stack);
    }

    /**
     * Because flags are unioned, an ability is on if any installed upgrade lists it.
     */
    public boolean oreSieve() { return flags.contains(QuarryUpgrade.ORE_SIEVE); }
    public boolean pump() { return flags.contains(QuarryUpgrade.PUMP); }
    public boolean fillBack() { return flags.contains(QuarryUpgrade.FILL_BACK); }
    public boolean xpCollector() { return flags.contains(QuarryUpgrade.XP_COLLECTOR); }
    public boolean extraDrills() { return flags.contains(QuarryUpgrade.EXTRA_DRILLS); }

    /** Null when the rig has no void upgrade. */
    @Nullable public VoidFilter voidFilter() { return voidFilter; }

    /** Null when the rig has no ore sieve upgrade. */
    @Nullable public SieveFilter sieveFilter() { return sieveFilter; }
}
