package com.vallevan.colossalquarry.rig;

import com.vallevan.colossalquarry.block.RigPartBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Scans candidate shells around a controller and reports validity plus the offending position.
 * A single scan returns a formed flag, an error component, the first bad position, the port
 * list and a mistake score.
 */
public final class RigShape {

    private RigShape() {}

    /** Role of one position in a candidate shell. */
    public enum Spot {
        /** Interior position holding air. */
        INSIDE_EMPTY,
        /** Interior position holding anything but air. */
        INSIDE_BLOCKED,
        /** Shell position holding something that is not a rig part. */
        MISSING,
        /** A second controller — only the given one belongs to the shell. */
        EXTRA_CONTROLLER,
        /** A face-only part standing on an edge or corner. */
        BAD_PLACE,
        /** A shell position holding a valid rig part (controller included). */
        PART
    }

    /** Classifies one position of a candidate shell. */
    public static Spot classify(RigLayout layout, int u, int v, int w, BlockPos pos,
            BlockState state, BlockPos controller) {
        // The interior check comes before the part check, so a rig part placed inside still counts
        // as blocked.
        if (!layout.isShell(u, v, w)) {
            return state.isAir() ? Spot.INSIDE_EMPTY : Spot.INSIDE_BLOCKED;
        }
        PartType part = partOf(state);
        if (part == null) {
            return Spot.MISSING;
        }
        if (part == PartType.CONTROLLER && !pos.equals(controller)) {
            return Spot.EXTRA_CONTROLLER;
        }
        // Face-only parts need exactly one axis on its extreme. Edges (2) and corners (3) are
        // rejected.
        if (part.faceOnly && layout.extremes(u, v, w) != 1) {
            return Spot.BAD_PLACE;
        }
        return Spot.PART;
    }

    /** Outcome of checking one placement; score counts the mistakes found. */
    public record Result(
            boolean formed,
            RigTier tier,
            RigLayout layout,
            @Nullable Component error,
            @Nullable BlockPos badPos,
            List<BlockPos> ports,
            int score) {}

    /**
     * Tries every candidate placement of every tier and returns the first that forms; otherwise
     * the one with the lowest score, earlier candidates winning ties.
     */
    public static Result check(Level level, BlockPos controller, Direction facing) {
        Result best = null;
        // At least the centred placement of every tier is always tried, so best is set before the
        // loop ends. The strict < keeps the earlier candidate on ties.
        for (RigTier tier : RigTier.values()) {
            for (RigLayout layout : candidates(controller, facing, tier)) {
                Result r = checkOne(level, controller, layout, tier);
                if (r.formed()) return r;
                if (best == null || r.score() < best.score()) {
                    best = r;
                }
            }
        }
        return best;
    }

    /**
     * Placements with the controller on the front face away from its edges: the centred one
     * first, then every other one row by row.
     */
    public static List<RigLayout> candidates(BlockPos controller, Direction facing, RigTier tier) {
        // a and b run from 1 to size-2, which keeps the controller off the front face's edges.
        // Example: size 5 gives 9 placements; size 3 gives only the centred one.
        int size = tier.shellSize();
        int mid = (size - 1) / 2;
        List<RigLayout> out = new ArrayList<>();
        out.add(RigLayout.around(controller, facing, size, mid, mid));
        for (int b = 1; b <= size - 2; b++) {
            for (int a = 1; a <= size - 2; a++) {
                if (a == mid && b == mid) continue;
                out.add(RigLayout.around(controller, facing, size, a, b));
            }
        }
        return out;
    }

    /** Which rig part a state is, or null when it is not one. */
    public static @Nullable PartType partOf(BlockState state) {
        return state.getBlock() instanceof RigPartBlock rp ? rp.partType : null;
    }

    /** Checks one candidate placement block by block. */
    public static Result checkOne(Level level, BlockPos controller, RigLayout layout, RigTier tier) {
        int size = layout.size();
        int missing = 0;
        int inside = 0;
        int badPlace = 0;
        int extraControllers = 0;
        int energyPorts = 0;
        BlockPos firstMissing = null;
        BlockPos firstInside = null;
        BlockPos firstBadPlace = null;
        BlockPos firstExtra = null;
        List<BlockPos> ports = new ArrayList<>();

        // w is the outer loop, so each "first" position is the frontmost one, then the lowest,
        // then the lowest u.
        for (int w = 0; w < size; w++) {
            for (int v = 0; v < size; v++) {
                for (int u = 0; u < size; u++) {
                    BlockPos pos = layout.at(u, v, w);
                    BlockState state = level.getBlockState(pos);
                    switch (classify(layout, u, v, w, pos, state, controller)) {
                        case INSIDE_BLOCKED -> {
                            inside++;
                            if (firstInside == null) firstInside = pos;
                        }
                        case MISSING -> {
                            missing++;
                            if (firstMissing == null) firstMissing = pos;
                        }
                        case EXTRA_CONTROLLER -> {
                            extraControllers++;
                            if (firstExtra == null) firstExtra = pos;
                        }
                        case BAD_PLACE -> {
                            badPlace++;
                            if (firstBadPlace == null) firstBadPlace = pos;
                        }
                        case PART -> {
                            // Never null here, because PART is returned only for states that have
                            // a part type.
                            PartType part = partOf(state);
                            if (part == PartType.ENERGY_PORT) energyPorts++;
                            if (part.isPort()) ports.add(pos);
                        }
                        default -> {
                        }
                    }
                }
            }
        }

        // A missing energy port adds one mistake. Example: 2 missing casings plus no energy port
        // gives a score of 3.
        int score = missing + inside + badPlace + extraControllers + (energyPorts == 0 ? 1 : 0);
        Component error = null;
        BlockPos bad = null;
        // Only the highest-priority kind of mistake is reported, although the score counts all of
        // them.
        if (missing > 0) {
            error = Component.translatable("message.colossalquarry.missing_casing", missing);
            bad = firstMissing;
        } else if (inside > 0) {
            error = Component.translatable("message.colossalquarry.inside_not_empty", inside);
            bad = firstInside;
        } else if (extraControllers > 0) {
            error = Component.translatable("message.colossalquarry.extra_controller");
            bad = firstExtra;
        } else if (badPlace > 0) {
            error = Component.translatable("message.colossalquarry.port_on_edge");
            bad = firstBadPlace;
        } else if (energyPorts == 0) {
            error = Component.translatable("message.colossalquarry.no_energy_port");
            // Example: size 5 points at local (2, 2, 4).
            bad = layout.at(size / 2, size / 2, size - 1); // centre of the back wall
        }

        return new Result(error == null, tier, layout, error, bad, ports, score);
    }

    /**
     * Over-approximation of every position the controller could have a shell over: the
     * component-wise union of all tiers' shell boxes at the extreme placements.
     */
    public static BoundingBox reach(BlockPos controller, Direction facing) {
        BoundingBox box = new BoundingBox(controller);
        for (RigTier tier : RigTier.values()) {
            int size = tier.shellSize();
            // The shell box moves linearly with a and b, so the boxes at the extreme values
            // enclose every placement between them.
            for (int a : new int[]{1, size - 2}) {
                for (int b : new int[]{1, size - 2}) {
                    BoundingBox shell = RigLayout.around(controller, facing, size, a, b).shellBox();
                    box = encapsulate(box, shell);
                }
            }
        }
        return box;
    }

    public static BoundingBox encapsulate(BoundingBox a, BoundingBox b) {
        return new BoundingBox(
                Math.min(a.minX(), b.minX()), Math.min(a.minY(), b.minY()), Math.min(a.minZ(), b.minZ()),
                Math.max(a.maxX(), b.maxX()), Math.max(a.maxY(), b.maxY()), Math.max(a.maxZ(), b.maxZ()));
    }
}
