package com.vallevan.colossalquarry.gametest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;

/**
 * A battery an Output energy port can fill.
 *
 * <p>The capability is scoped to {@link Blocks#LODESTONE}: at positions where no battery was
 * placed the capability query finds nothing.
 *
 * <p>The cell is a distinct {@link EnergyStorage} per position rather than a shared instance, so
 * each test's battery holds its own energy.
 */
public final class TestBattery {

    /**
     * Entries are never removed. Placing a battery again at the same position replaces its cell.
     */
    private static final Map<BlockPos, EnergyStorage> CELLS = new ConcurrentHashMap<>();

    private TestBattery() {}

    public static void register(RegisterCapabilitiesEvent event) {
        // A lodestone with no placed cell returns null, which the capability system treats as no
        // capability.
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, blockEntity, side) -> CELLS.get(pos), Blocks.LODESTONE);
    }

    /** Places an empty battery with room for {@code capacity} FE at {@code absolute}, and invalidates the
     * capability cache so the rig sees it. */
    static EnergyStorage place(GameTestHelper helper, BlockPos absolute, int capacity) {
        EnergyStorage cell = new EnergyStorage(capacity);
        // The cell is stored before the block is set, so the provider finds it as soon as the
        // lodestone appears.
        CELLS.put(absolute.immutable(), cell);
        helper.getLevel().setBlock(absolute, Blocks.LODESTONE.defaultBlockState(), 3);
        // Capability lookups are cached per position. Without this call, a cache built before
        // placement would keep missing the battery.
        helper.getLevel().invalidateCapabilities(absolute);
        return cell;
    }
}
