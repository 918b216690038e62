/*
 * Describes one upgrade as an immutable record decoded from data through CODEC. Only "type" is
 * required; every other field falls back to a neutral value (level 1, both multipliers 1.0,
 * fortune 0, no silk touch, max area 0, no flags). Ability flags are plain strings matched against
 * the constants here by has(), and UpgradeEffects combines several upgrades into one effect set.
 */
package com.vallevan.colossalquarry.upgrade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Data-defined quarry upgrade: multipliers, fortune, silk touch, area and a list of ability flags.
 */
public record QuarryUpgrade(String type, int level,
                            double speedMultiplier, double energyMultiplier,
                            int fortune, boolean silkTouch, int maxArea,
                            List<String> flags) {

    // Specialized abilities an upgrade can grant by listing them in "flags".
    public static final String ORE_SIEVE = "ore_sieve";
    public static final String VOID = "void";
    public static final String PUMP = "pump";
    public static final String FILL_BACK = "fill_back";
    public static final String XP_COLLECTOR = "xp_collector";
    public static final String EXTRA_DRILLS = "extra_drills";

    /**
     * Exact, case-sensitive match against the data-supplied list, so a misspelled flag simply
     * grants nothing.
     */
    public boolean has(String flag) {
        return flags.contains(flag);
    }

    /** Fortune and Silk Touch can't be combined. */
    public boolean conflictsWith(QuarryUpgrade other) {
        // Symmetric check: a fortune 3 upgrade against a silk touch one conflicts in either order,
        // while two fortune upgrades or two silk touch upgrades do not.
        return (fortune > 0 && other.silkTouch) || (silkTouch && other.fortune > 0);
    }

    /**
     * Out-of-range values fail decoding rather than being clamped, e.g. fortune 300 or a negative
     * speed_multiplier. A max_area of 0, the default, means the upgrade sets no area.
     */
    public static final Codec<QuarryUpgrade> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("type").forGetter(QuarryUpgrade::type),
        Codec.intRange(0, 255).optionalFieldOf("level", 1).forGetter(QuarryUpgrade::level),
        Codec.doubleRange(0, 1000).optionalFieldOf("speed_multiplier", 1.0).forGetter(QuarryUpgrade::speedMultiplier),
        Codec.doubleRange(0, 1000).optionalFieldOf("energy_multiplier", 1.0).forGetter(QuarryUpgrade::energyMultiplier),
        Codec.intRange(0, 255).optionalFieldOf("fortune", 0).forGetter(QuarryUpgrade::fortune),
        Codec.BOOL.optionalFieldOf("silk_touch", false).forGetter(QuarryUpgrade::silkTouch),
        Codec.intRange(0, 4096).optionalFieldOf("max_area", 0).forGetter(QuarryUpgrade::maxArea),
        Codec.STRING.listOf().optionalFieldOf("flags", List.of()).forGetter(QuarryUpgrade::flags)
    ).apply(i, QuarryUpgrade::new));
}
