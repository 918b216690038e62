package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.silo.SiloLayout;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a silo shell in the test structure.
 *
 * <p>Geometry comes from {@link SiloLayout} on {@linkplain GameTestHelper#absolutePos absolute}
 * coordinates.
 */
final class SiloTestKit {

    private SiloTestKit() {}

    /** A silo layout from a relative corner and size, in absolute coordinates. */
    static SiloLayout layout(GameTestHelper helper, BlockPos min, int sx, int sy, int sz) {
        // absolutePos applies the test's rotation, so the far corner can end up lower on some axis
        // than the near one, and min and max sort them again. A size of 3 spans offset 2, from min
        // to min plus 2.
        BlockPos a = helper.absolutePos(min);
        BlockPos b = helper.absolutePos(min.offset(sx - 1, sy - 1, sz - 1));
        return new SiloLayout(
            new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
            new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())));
    }

    /** The absolute position of the terminal that {@link #build} puts on {@code face}. */
    static BlockPos faceCentre(SiloLayout layout, Direction face) {
        // Integer division truncates toward zero. An even span such as 0..3 gives 1, and -5..-2
        // gives -3.
        int cx = (layout.min().getX() + layout.max().getX()) / 2;
        int cy = (layout.min().getY() + layout.max().getY()) / 2;
        int cz = (layout.min().getZ() + layout.max().getZ()) / 2;
        return switch (face) {
            case NORTH -> new BlockPos(cx, cy, layout.min().getZ());
            case SOUTH -> new BlockPos(cx, cy, layout.max().getZ());
            case WEST  -> new BlockPos(layout.min().getX(), cy, cz);
            case EAST  -> new BlockPos(layout.max().getX(), cy, cz);
            case DOWN  -> new BlockPos(cx, layout.min().getY(), cz);
            case UP    -> new BlockPos(cx, layout.max().getY(), cz);
        };
    }

    /**
     * Places casing on the shell of {@code layout} and the terminal on {@code face}'s centre.
     *
     * <p>Positions in {@code extras} take those blocks instead; a {@code null} state leaves the
     * position untouched.
     *
     * @return the terminal's absolute position
     */
    static BlockPos build(GameTestHelper helper, SiloLayout layout, Direction face,
                          Map<BlockPos, BlockState> extras) {
        ServerLevel level = helper.getLevel();
        BlockPos terminal = faceCentre(layout, face);

        for (BlockPos pos : BlockPos.betweenClosed(layout.min(), layout.max())) {
            // Skip positions that are not on the shell.
            if (layout.extremes(pos) == 0) {
                continue;
            }
            BlockState state = ModContent.SILO_CASING.get().defaultBlockState();
            if (pos.equals(terminal)) {
                state = ModContent.SILO_TERMINAL.get().defaultBlockState()
                    .setValue(SiloTerminalBlock.FACING, face);
            }
            // betweenClosed reuses one mutable position, so map lookups use an immutable copy. An
            // extra also overrides the terminal. A null value needs a map that allows nulls,
            // because Map.of rejects them.
            if (extras.containsKey(pos.immutable())) {
                state = extras.get(pos.immutable());
            }
            if (state != null) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, state, 3);
            }
        }
        return terminal;
    }

    static BlockPos build(GameTestHelper helper, SiloLayout layout, Direction face) {
        return build(helper, layout, face, Map.of());
    }

    /**
     * This returns null if nothing is there and throws ClassCastException for another block entity
     * type.
     */
    static SiloTerminalBlockEntity terminal(GameTestHelper helper, BlockPos absolute) {
        return (SiloTerminalBlockEntity) helper.getLevel().getBlockEntity(absolute);
    }
}
