/*
 * Immutable record of one tier's numeric stats: mining pace, slot counts, base area and energy
 * limits.
 */
package com.vallevan.colossalquarry.rig;

public record TierStats(
        int shellSize,
        double baseSpeed,
        int breaksPerTick,
        int skipsPerTick,
        int upgradeSlots,
        int bufferSlots,
        int baseArea,
        int energyCapacity,
        int maxEnergyInput,
        int maxEnergyOutput) {
}
