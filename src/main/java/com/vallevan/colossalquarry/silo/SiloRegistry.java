package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.rig.RigRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Level-wide position-keyed store of silo terminals and their shells.
 *
 * <p>It answers the three questions asked about a position: <em>which terminals reach
 * this position</em>, <em>does a shell overlap another terminal's shell</em>, and
 * <em>which terminal's shell contains this position</em>.
 */
public class SiloRegistry extends SavedData {
    private static final String NAME = "colossalquarry_silos";

    // A terminal's reach is a cube extending this far from it on every axis.
    public static final int REACH = 8;

    /**
     * @param shell the terminal's shell, or {@code null} while it has none. Registered
     *              either way, so {@link #affectedBy} still finds the terminal.
     */
    public record Entry(BlockPos terminal, BoundingBox reach, @Nullable BoundingBox shell) {
    }

    /**
     * Keyed by terminal position. The position queries below scan every entry.
     */
    private final Map<BlockPos, Entry> entries = new HashMap<>();

    public static SiloRegistry get(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(new Factory<>(SiloRegistry::new, SiloRegistry::load, null), NAME);
    }

    /** The reach box a terminal at {@code terminal} contributes. */
    public static BoundingBox reachOf(BlockPos terminal) {
        // Bounds are inclusive, so the reach is 17 blocks on a side. A terminal at (10, 64, -3)
        // reaches from (2, 56, -11) through (18, 72, 5).
        return new BoundingBox(
                terminal.getX() - REACH, terminal.getY() - REACH, terminal.getZ() - REACH,
                terminal.getX() + REACH, terminal.getY() + REACH, terminal.getZ() + REACH
        );
    }

    /** Single entry point for registering or updating a shell. Idempotent. */
    public void put(BlockPos terminal, @Nullable BoundingBox shell) {
        // Stored as immutable so that a mutable position passed in cannot shift the map key
        // afterwards.
        Entry entry = new Entry(terminal.immutable(), reachOf(terminal), shell);
        Entry old = entries.put(entry.terminal(), entry);
        // Record equality covers terminal, reach and shell, so putting an unchanged shell again
        // does not mark the data dirty. A new terminal has no old entry, so it always does.
        if (!entry.equals(old)) {
            setDirty();
        }
    }

    public void remove(BlockPos terminal) {
        if (entries.remove(terminal) != null) {
            setDirty();
        }
    }

    @Nullable
    public Entry get(BlockPos terminal) {
        return entries.get(terminal);
    }

    public Collection<Entry> all() {
        // This is a live view of the map, so putting or removing while iterating it fails.
        return entries.values();
    }

    /**
     * Every terminal whose reach covers {@code pos} — the shells that might need to
     * re-run a formation test because something at {@code pos} just changed.
     */
    public List<BlockPos> affectedBy(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(1);
        for (Entry e : entries.values()) {
            // isInside is inclusive, so a position exactly REACH away on an axis still counts.
            if (e.reach.isInside(pos)) {
                out.add(e.terminal);
            }
        }
        return out;
    }

    /**
     * The terminal of a <em>different</em> entry whose shell overlaps {@code shell}, or
     * {@code null} if {@code shell} is clear.
     *
     * <p>The entry of {@code self} is skipped so a terminal does not collide with its own
     * registered shell.
     */
    @Nullable
    public BlockPos sharedShell(BlockPos self, BoundingBox shell) {
        for (Entry e : entries.values()) {
            // With several overlapping shells, which terminal is returned depends on hash map
            // order.
            if (!e.terminal.equals(self)
                    && e.shell != null
                    && e.shell.intersects(shell)) {
                return e.terminal;
            }
        }
        return null;
    }

    /** Which shell, if any, claims {@code pos}. */
    @Nullable
    public BlockPos ownerOf(BlockPos pos) {
        // Hash map order is unspecified, so if several shells contain the position, which owner
        // comes back is arbitrary.
        for (Entry e : entries.values()) {
            if (e.shell != null && e.shell.isInside(pos)) {
                return e.terminal;
            }
        }
        return null;
    }

    private static SiloRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        SiloRegistry reg = new SiloRegistry();
        ListTag list = tag.getList("silos", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // An entry whose terminal cannot be read is dropped.
            BlockPos terminal = NbtUtils.readBlockPos(t, "terminal").orElse(null);
            if (terminal == null) {
                continue;
            }
            // Reach is rebuilt from the terminal rather than read back, so it always matches the
            // current REACH.
            reg.entries.put(terminal, new Entry(terminal, reachOf(terminal), RigRegistry.readBox(t, "shell")));
        }
        return reg;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag t = new CompoundTag();
            // Reach is not written, since load derives it from the terminal.
            t.put("terminal", NbtUtils.writeBlockPos(e.terminal));
            RigRegistry.writeBox(t, "shell", e.shell);
            list.add(t);
        }
        tag.put("silos", list);
        return tag;
    }
}
