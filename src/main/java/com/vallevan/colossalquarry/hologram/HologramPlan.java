/*
 * Walks every cell of one rig spot's cube, classifies each block against the rig's shape rules,
 * and turns the result into ghost cubes plus counts of what is still missing, wrong or already
 * right. The counts feed statusLine, which builds the player's message. The whole plan travels
 * server to client through write and read, and these two must keep the same field order. Being a
 * record, two plans are equal only when the layout, every ghost in order and every count match.
 */
package com.vallevan.colossalquarry.hologram;

import com.vallevan.colossalquarry.rig.PartType;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigShape;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ghost outlines for one quarry spot, in the rig's own {@code (u, v, w)}
 * coordinates.
 *
 * <p>Shell blocks that are already right are only counted in {@link #matched};
 * they get no ghost.
 */
public record HologramPlan(
        RigLayout layout,
        List<Ghost> ghosts,
        int casingNeeded,
        boolean energyPortNeeded,
        int removeInside,
        int removeShell,
        int matched) {

    /**
     * On the wire a kind is one boolean, true for REMOVE and false for PLACE, so only these two
     * values survive a round trip.
     */
    public enum Kind {
        /** Empty — a block would go here. */
        PLACE,
        /** A stray block in the way. */
        REMOVE
    }

    /** One ghost cube. */
    public record Ghost(int u, int v, int w, Kind kind) {}

    public HologramPlan {
        // List.copyOf gives an unmodifiable list that rejects null elements, so later changes to
        // the caller's list cannot reach the plan.
        ghosts = List.copyOf(ghosts);
    }

    /**
     * The loops run w outermost and u innermost, so ghosts come out in w, then v, then u order;
     * each cell's block is read live from the level.
     */
    public static HologramPlan of(Level level, BlockPos controller, RigLayout layout) {
        int size = layout.size();
        List<Ghost> ghosts = new ArrayList<>();
        int place = 0;
        int removeInside = 0;
        int removeShell = 0;
        int matched = 0;
        boolean energyPort = false;
        boolean freeFaceSpot = false;

        for (int w = 0; w < size; w++) {
            for (int v = 0; v < size; v++) {
                for (int u = 0; u < size; u++) {
                    BlockPos pos = layout.at(u, v, w);
                    BlockState state = level.getBlockState(pos);
                    switch (RigShape.classify(layout, u, v, w, pos, state, controller)) {
                        case INSIDE_BLOCKED -> {
                            removeInside++;
                            ghosts.add(new Ghost(u, v, w, Kind.REMOVE));
                        }
                        case MISSING -> {
                            // A replaceable state, such as air, gets a PLACE ghost; anything else
                            // in a missing slot has to go first, so it counts as a shell removal
                            // instead.
                            boolean empty = state.canBeReplaced();
                            if (empty) {
                                place++;
                            } else {
                                removeShell++;
                            }
                            ghosts.add(new Ghost(u, v, w, empty ? Kind.PLACE : Kind.REMOVE));
                            // A faulty slot for which extremes returns 1 is remembered as a free
                            // face slot, which the casing count below relies on.
                            freeFaceSpot |= layout.extremes(u, v, w) == 1;
                        }
                        // An extra controller or a wrong part eats one slot that a
                        // correct block could have had — the rig is then short by a
                        // block as well as wrong, so it costs both lines.
                        case EXTRA_CONTROLLER, BAD_PLACE -> {
                            removeShell++;
                            ghosts.add(new Ghost(u, v, w, Kind.REMOVE));
                            freeFaceSpot |= layout.extremes(u, v, w) == 1;
                        }
                        case PART -> {
                            // The controller passes as a correct part but is not counted as
                            // matched.
                            if (!pos.equals(controller)) {
                                matched++;
                            }
                            if (RigShape.partOf(state) == PartType.ENERGY_PORT) {
                                energyPort = true;
                            }
                        }
                        default -> {}
                    }
                }
            }
        }

        // One free face slot is left for the missing energy port, so it is not
        // counted as casing.
        int casing = place + removeShell - (!energyPort && freeFaceSpot ? 1 : 0);
        // Example: place 5 and removeShell 2, with no energy port found and a free face slot,
        // gives casing 6 and energyPortNeeded true; once a port is in place, casing would be 7.
        return new HologramPlan(layout, ghosts, casing, !energyPort, removeInside, removeShell, matched);
    }

    /**
     * A linear scan over the ghosts, so count(PLACE) plus count(REMOVE) always equals
     * ghosts.size().
     */
    public int count(Kind kind) {
        int n = 0;
        for (Ghost g : ghosts) {
            if (g.kind == kind) {
                n++;
            }
        }
        return n;
    }

    /**
     * The single plain-language line the player is made to read: what is still
     * to be built, and which stray blocks to remove.
     */
    public Component statusLine() {
        List<Component> needed = new ArrayList<>();
        if (casingNeeded > 0) {
            needed.add(Component.translatable("hologram.colossalquarry.casing", casingNeeded));
        }
        if (energyPortNeeded) {
            needed.add(Component.translatable("hologram.colossalquarry.energy_port"));
        }

        List<Component> remove = new ArrayList<>();
        if (removeInside > 0) {
            remove.add(removeInside == 1
                    ? Component.translatable("hologram.colossalquarry.inside_one")
                    : Component.translatable("hologram.colossalquarry.inside", removeInside));
        }
        if (removeShell > 0) {
            remove.add(removeShell == 1
                    ? Component.translatable("hologram.colossalquarry.shell_one")
                    : Component.translatable("hologram.colossalquarry.shell", removeShell));
        }

        // With nothing needed and nothing to remove, the line stays empty.
        MutableComponent line = Component.empty();
        if (!needed.isEmpty()) {
            line.append(Component.translatable("hologram.colossalquarry.needed", join(needed))
                    .withStyle(ChatFormatting.AQUA));
        }
        if (!remove.isEmpty()) {
            if (!needed.isEmpty()) {
                // The space is added only when both the needed and the remove halves are present.
                line.append(" ");
            }
            line.append(Component.translatable("hologram.colossalquarry.remove", join(remove))
                    .withStyle(ChatFormatting.RED));
        }
        return line;
    }

    private static Component join(List<Component> parts) {
        // Each list holds one or two entries, so one is returned as is and two fill the
        // two-argument list template.
        return parts.size() == 1
                ? parts.get(0)
                : Component.translatable("hologram.colossalquarry.list", parts.get(0), parts.get(1));
    }

    /**
     * read expects exactly this order: layout, ghost count, ghosts, then the five counts.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(layout.origin());
        buf.writeEnum(layout.facing());
        buf.writeVarInt(layout.size());

        // u, v, w are each below the size, so one byte each.
        buf.writeVarInt(ghosts.size());
        for (Ghost g : ghosts) {
            // read only accepts sizes up to 15, so every coordinate fits in one byte.
            buf.writeByte(g.u);
            buf.writeByte(g.v);
            buf.writeByte(g.w);
            buf.writeBoolean(g.kind == Kind.REMOVE);
        }

        buf.writeVarInt(casingNeeded);
        buf.writeBoolean(energyPortNeeded);
        buf.writeVarInt(removeInside);
        buf.writeVarInt(removeShell);
        buf.writeVarInt(matched);
    }

    public static HologramPlan read(FriendlyByteBuf buf) {
        BlockPos origin = buf.readBlockPos();
        Direction facing = buf.readEnum(Direction.class);
        int size = buf.readVarInt();
        // The layout is checked before any ghost is read; a non-horizontal facing or a size
        // outside 3 to 15 fails the decode.
        if (!facing.getAxis().isHorizontal() || size < 3 || size > 15) {
            throw new DecoderException("bad hologram layout: " + facing + ", size " + size);
        }

        int n = buf.readVarInt();
        // Bounding n by size cubed, at most 3375 for size 15, caps the list allocation below.
        if (n < 0 || n > size * size * size) {
            throw new DecoderException("bad hologram ghost count: " + n);
        }
        List<Ghost> ghosts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int u = buf.readUnsignedByte();
            int v = buf.readUnsignedByte();
            int w = buf.readUnsignedByte();
            // Unsigned bytes run 0 to 255, so each coordinate is checked against the size.
            if (u >= size || v >= size || w >= size) {
                throw new DecoderException("hologram ghost outside the shell: " + u + "," + v + "," + w);
            }
            ghosts.add(new Ghost(u, v, w, buf.readBoolean() ? Kind.REMOVE : Kind.PLACE));
        }

        // Java evaluates constructor arguments left to right, so the counts are read in the order
        // write put them.
        return new HologramPlan(new RigLayout(origin, facing, size), ghosts,
                buf.readVarInt(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }
}
