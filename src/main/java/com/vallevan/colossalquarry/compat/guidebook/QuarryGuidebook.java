/*
 * Defines the guide book's illustrated structures in code and registers each one with the
 * guidebook API under a mod id. Each builder fills a Build map from positions to a block state
 * plus an integer tick, then turns it into a Structure. Rig pages start from a hollow 5x5x5 casing
 * cube with the controller on its south wall, and silo pages start from a hollow casing cube of
 * size n. Later pages add ports, generators, frames or conveyors onto a finished base whose blocks
 * all carry tick 1. Positions may be negative: Build.build shifts everything so the minimum corner
 * becomes the origin, and moves the jump point by the same amount.
 */
package com.vallevan.colossalquarry.compat.guidebook;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigShape;
import com.vallevan.colossalquarry.rig.RigTier;
import com.vallevan.decayguides.api.GuidebookApi;
import com.vallevan.decayguides.api.StructureProvider;
import com.vallevan.decayguides.structure.Structure;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The Colossal Quarry guide book structures, authored in code.
 * Rig walkthroughs share one 5x5x5 rig layout.
 */
public final class QuarryGuidebook {
    public static final ResourceLocation BOOK = ModContent.id("guide");
    public static final String RECIPE_TAG = "colossalquarry:recipe";

    private QuarryGuidebook() {}

    public static void init() {
        GuidebookApi.registerTag(RECIPE_TAG, "item");
        // Each of these ignores the requested size and rebuilds its structure on every request.
        register("rig", QuarryGuidebook::rig);
        register("rig_ports", QuarryGuidebook::rigPorts);
        register("power", QuarryGuidebook::power);
        register("pump", QuarryGuidebook::pump);
        register("dig", QuarryGuidebook::dig);
        register("link", QuarryGuidebook::link);
        register("silo_ports", QuarryGuidebook::siloPorts);
        register("silo_glass", QuarryGuidebook::siloGlass);
        // silo_small pins the silo to size 3, while the provider below offers every size.
        register("silo_small", () -> silo("silo_small", 3));
        GuidebookApi.registerStructure(ModContent.id("silo"), new StructureProvider() {
            @Override
            public List<Integer> sizes() {
                return SILO_SIZES;
            }

            @Override
            public Structure build(int n) {
                // A size outside SILO_SIZES falls back to the first entry, so a request for size 4
                // builds a size-3 silo.
                return silo("silo", SILO_SIZES.contains(n) ? n : SILO_SIZES.get(0));
            }
        });
    }

    private static void register(String name, Supplier<Structure> build) {
        // The size argument n is dropped, and the supplier is called anew for each request.
        GuidebookApi.registerStructure(ModContent.id(name), n -> build.get());
    }

    /** The 5x5x5 layout every rig walkthrough starts from. */
    public static final int RIG = 5;
    public static final Direction RIG_FACING = Direction.SOUTH;
    /**
     * The controller sits in the middle of the z=4 wall, which is the +z (south) face, so
     * RIG_FACING of SOUTH points it outward.
     */
    public static final BlockPos RIG_CONTROLLER = new BlockPos(2, 2, 4);
    /**
     * The energy port sits in the middle of the x=0 (west) wall.
     */
    public static final BlockPos RIG_ENERGY_PORT = new BlockPos(0, 2, 2);

    /**
     * Ticks rise as the build goes on: floor 1, side walls 2, controller 3, energy port 4, roof 5.
     */
    public static Structure rig() {
        Build b = new Build();
        rigShell(b, 1, 2, 5);
        b.put(RIG_CONTROLLER, controller(), 3);
        b.put(RIG_ENERGY_PORT, state(ModContent.ENERGY_PORT), 4);
        return b.build("rig", new BlockPos(2, 0, 2));
    }

    private static final BlockPos WEST_LOW = new BlockPos(0, 1, 2);
    /**
     * The item port replaces casing low on the west wall, and the barrel goes one block further
     * west, outside the cube.
     */
    public static final BlockPos PORTS_ITEM = WEST_LOW;
    public static final BlockPos PORTS_BARREL = WEST_LOW.west();
    public static final BlockPos PORTS_REDSTONE = new BlockPos(2, 4, 2);

    public static Structure rigPorts() {
        Build b = finishedRig();
        b.put(PORTS_ITEM, state(ModContent.ITEM_PORT), 2);
        b.put(PORTS_BARREL, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST), 3);
        b.put(PORTS_REDSTONE, state(ModContent.REDSTONE_PORT), 4);
        // The barrel at x=-1 makes build shift everything one block east, so the result is 6 wide
        // and the jump becomes (3,0,2).
        return b.build("rig_ports", new BlockPos(2, 0, 2));
    }

    /**
     * One block west of the energy port, outside the cube; generator() turns the block to face
     * west, away from the rig.
     */
    public static final BlockPos POWER_GENERATOR = RIG_ENERGY_PORT.west();

    public static Structure power() {
        Build b = finishedRig();
        b.put(POWER_GENERATOR, generator(ModContent.COAL_GENERATOR), 2);
        return b.build("power", new BlockPos(2, 0, 2));
    }

    public static final BlockPos PUMP_FLUID_PORT = WEST_LOW;
    public static final BlockPos PUMP_GENERATOR = WEST_LOW.west();

    public static Structure pump() {
        Build b = finishedRig();
        b.put(PUMP_FLUID_PORT, state(ModContent.FLUID_PORT), 2);
        b.put(PUMP_GENERATOR, generator(ModContent.LAVA_GENERATOR), 3);
        return b.build("pump", new BlockPos(2, 0, 2));
    }

    /** Dig area size used for the rig's gantry frame, taken from the shared rig layout. */
    public static final int DIG_AREA = 5;

    public static RigLayout rigLayout() {
        // Takes the first layout that RigShape offers for this controller position, facing and
        // tier.
        return RigShape.candidates(RIG_CONTROLLER, RIG_FACING, RigTier.QUARRY_RIG).get(0);
    }

    public static Structure dig() {
        Build b = finishedRig();
        // Frame positions come from that layout for a 5 by 5 dig area; any that fall outside the
        // cube widen the bounds that build computes.
        for (BlockPos frame : rigLayout().framePositions(DIG_AREA, DIG_AREA)) {
            b.put(frame, state(ModContent.GANTRY_FRAME), 2);
        }
        return b.build("dig", new BlockPos(2, 0, 2));
    }

    /**
     * Rig-to-silo link: an item port on the rig, a small silo with its terminal
     * and item port, and conveyors between them.
     */
    public static final BlockPos LINK_ITEM_PORT = WEST_LOW;
    /**
     * With n=3 from this corner the silo spans x -6..-4, y 0..2 and z 1..3, so the silo port at
     * x=-4 lies on its east wall and the three conveyors at x -3..-1 bridge it to the rig's item
     * port at x=0.
     */
    public static final BlockPos LINK_SILO_MIN = new BlockPos(-6, 0, 1);
    public static final BlockPos LINK_SILO_PORT = new BlockPos(-4, 1, 2);
    /**
     * The terminal sits on the silo's far z wall (z=3).
     */
    public static final BlockPos LINK_TERMINAL = new BlockPos(-5, 1, 3);
    public static final List<BlockPos> LINK_CONVEYORS =
            List.of(new BlockPos(-1, 1, 2), new BlockPos(-2, 1, 2), new BlockPos(-3, 1, 2));

    public static Structure link() {
        Build b = finishedRig();
        b.put(LINK_ITEM_PORT, state(ModContent.ITEM_PORT), 2);
        // The silo shell and terminal all get tick 1 here; the rig item port comes at 2, the silo
        // port at 3 and the conveyors at 4.
        siloShell(b, LINK_SILO_MIN, 3, 1, 1, 1);
        b.put(LINK_TERMINAL, terminal(), 1);
        b.put(LINK_SILO_PORT, state(ModContent.SILO_ITEM_PORT), 3);
        for (BlockPos c : LINK_CONVEYORS) {
            b.put(c, state(ModContent.QUARRY_CONVEYOR).setValue(BlockStateProperties.AXIS, Direction.Axis.X), 4);
        }
        // Bounds run from x -6 to 4, so build shifts everything by 6: the size is 11 by 5 by 5 and
        // the jump becomes (8,0,2).
        return b.build("link", new BlockPos(2, 0, 2));
    }

    /**
     * The silo shell, parameterized by size, so one walkthrough page serves
     * every size in {@link #SILO_SIZES}.
     */
    public static final java.util.List<Integer> SILO_SIZES = java.util.List.of(3, 5, 7, 9);

    /** Where a silo's data terminal sits: centre of the far z wall at mid height. */
    public static BlockPos siloTerminal(int n) {
        // Integer division centres the terminal: n=5 gives (2,2,4) and n=3 gives (1,1,2), always
        // on the z=n-1 wall.
        return new BlockPos(n / 2, n / 2, n - 1);
    }

    public static Structure silo(String name, int n) {
        Build b = new Build();
        siloShell(b, BlockPos.ZERO, n, 1, 2, 4);
        b.put(siloTerminal(n), terminal(), 3);
        // The shell starts at the origin, so build shifts nothing; withVariant records n on the
        // result.
        return b.build(name, new BlockPos(n / 2, 0, n / 2)).withVariant(n);
    }

    public static final BlockPos SILO_PORTS_ITEM = new BlockPos(0, 2, 2);
    public static final BlockPos SILO_PORTS_FLUID = new BlockPos(2, 4, 2);

    public static Structure siloPorts() {
        Build b = finishedSilo(5);
        b.put(SILO_PORTS_ITEM, state(ModContent.SILO_ITEM_PORT), 2);
        b.put(SILO_PORTS_FLUID, state(ModContent.SILO_FLUID_PORT), 3);
        return b.build("silo_ports", new BlockPos(2, 0, 2));
    }

    public static Structure siloGlass() {
        Build b = finishedSilo(5);
        // Replaces the 3x3 interior of the x=0 wall of a size-5 silo and keeps that wall's edge
        // ring as casing.
        for (int z = 1; z <= 3; z++) {
            for (int y = 1; y <= 3; y++) {
                b.put(new BlockPos(0, y, z), state(ModContent.SILO_GLASS), 2);
            }
        }
        return b.build("silo_glass", new BlockPos(2, 0, 2));
    }

    private static Build finishedRig() {
        Build b = new Build();
        rigShell(b, 1, 1, 1);
        b.put(RIG_CONTROLLER, controller(), 1);
        b.put(RIG_ENERGY_PORT, state(ModContent.ENERGY_PORT), 1);
        return b;
    }

    /**
     * Places casing on the 98 of 125 cells that have at least one coordinate equal to 0 or 4,
     * leaving the 27 inner cells empty. Each block's tick depends only on its layer: floorTick at
     * y=0, topTick at y=4, sideTick in between.
     */
    private static void rigShell(Build b, int floorTick, int sideTick, int topTick) {
        BlockState casing = state(ModContent.QUARRY_CASING);
        for (int y = 0; y < RIG; y++) {
            for (int z = 0; z < RIG; z++) {
                for (int x = 0; x < RIG; x++) {
                    if (x == 0 || x == 4 || y == 0 || y == 4 || z == 0 || z == 4) {
                        b.put(new BlockPos(x, y, z), casing,
                                y == 0 ? floorTick : (y == 4 ? topTick : sideTick));
                    }
                }
            }
        }
    }

    private static Build finishedSilo(int n) {
        Build b = new Build();
        siloShell(b, BlockPos.ZERO, n, 1, 1, 1);
        b.put(siloTerminal(n), terminal(), 1);
        return b;
    }

    /**
     * Uses the same hollow-cube rule for any n, offset by min; for n=3 that is 26 blocks around
     * one empty centre.
     */
    private static void siloShell(Build b, BlockPos min, int n, int floorTick, int sideTick, int topTick) {
        BlockState casing = state(ModContent.SILO_CASING);
        for (int y = 0; y < n; y++) {
            for (int z = 0; z < n; z++) {
                for (int x = 0; x < n; x++) {
                    if (x == 0 || x == n - 1 || y == 0 || y == n - 1 || z == 0 || z == n - 1) {
                        b.put(min.offset(x, y, z), casing,
                                y == 0 ? floorTick : (y == n - 1 ? topTick : sideTick));
                    }
                }
            }
        }
    }

    private static BlockState state(Supplier<? extends Block> block) {
        return block.get().defaultBlockState();
    }

    private static BlockState controller() {
        return state(ModContent.QUARRY_CONTROLLER).setValue(QuarryControllerBlock.FACING, RIG_FACING);
    }

    private static BlockState terminal() {
        return state(ModContent.SILO_TERMINAL).setValue(SiloTerminalBlock.FACING, Direction.SOUTH);
    }

    /**
     * Every generator, coal or lava, is set to face west through CoalGeneratorBlock.FACING.
     */
    private static BlockState generator(Supplier<? extends Block> block) {
        return state(block).setValue(CoalGeneratorBlock.FACING, Direction.WEST);
    }

    /** Mutable structure builder: a later put at the same position overwrites the earlier one. */
    private static final class Build {
        private final Map<BlockPos, Structure.Entry> blocks = new LinkedHashMap<>();

        void put(BlockPos pos, BlockState state, int tick) {
            // Removing first moves a repeated position to the end of the LinkedHashMap, because
            // put alone would keep the old slot; iteration order therefore follows the last write.
            blocks.remove(pos);
            // immutable() keeps a mutable position from changing under the map key.
            blocks.put(pos.immutable(), new Structure.Entry(state, tick));
        }

        Structure build(String name, BlockPos jump) {
            // The bounds start at the extremes so the first position sets them.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos p : blocks.keySet()) {
                minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
                maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
            }
            Map<BlockPos, Structure.Entry> moved = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, Structure.Entry> e : blocks.entrySet()) {
                // Shifting by the minimum corner makes the smallest position (0,0,0) and keeps put
                // order.
                moved.put(e.getKey().offset(-minX, -minY, -minZ), e.getValue());
            }
            // The size is the inclusive extent on each axis, max - min + 1.
            return new Structure(ModContent.id(name),
                    new Vec3i(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1), moved,
                    jump.offset(-minX, -minY, -minZ));
        }
    }
}
