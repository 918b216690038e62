/*
 * Keeps one entry per controller in a map that is saved with the level, each entry holding a reach
 * box, optional shell, claimed and frame boxes, and a running flag. get loads or creates the
 * shared instance by name, and put and remove mark it dirty only when the map really changes. The
 * query methods scan every entry in turn, and the conflict checks skip the asking controller. save
 * writes the entries as a list and load reads them back, dropping any entry that lacks a
 * controller or reach box.
 */
package com.vallevan.colossalquarry.rig;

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
 * Per-level index of every rig: one entry per controller with its reach box (every position its
 * shell could occupy), its shell/claimed/frame bounds (overlap detection), and running state.
 */
public class RigRegistry extends SavedData {

    private static final String NAME = "colossalquarry_rigs";

    public record Entry(
            BlockPos controller, BoundingBox reach, @Nullable BoundingBox shell,
            @Nullable BoundingBox claimed, @Nullable BoundingBox frame, boolean running) {}

    private final Map<BlockPos, Entry> entries = new HashMap<>();

    public static RigRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RigRegistry::new, RigRegistry::load, null), NAME);
    }

    /**
     * Record equality compares every component, so putting an identical entry again leaves the
     * data clean, while a first put (old is null) always marks it dirty.
     */
    public void put(Entry entry) {
        Entry old = entries.put(entry.controller(), entry);
        if (!entry.equals(old)) setDirty();
    }

    public void remove(BlockPos controller) {
        if (entries.remove(controller) != null) {
            setDirty();
        }
    }

    public @Nullable Entry get(BlockPos controller) {
        return entries.get(controller);
    }

    /**
     * This is the map's live values view, so it reflects later put and remove calls.
     */
    public Collection<Entry> all() {
        return entries.values();
    }

    /** Controllers whose reach box contains the position. */
    public List<BlockPos> affectedBy(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(1);
        for (Entry e : entries.values()) {
            if (e.reach.isInside(pos)) out.add(e.controller);
        }
        return out;
    }

    /** Rigs whose frame box contains the position. */
    public List<BlockPos> frameOwners(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(1);
        for (Entry e : entries.values()) {
            if (e.frame != null && e.frame.isInside(pos)) out.add(e.controller);
        }
        return out;
    }

    /** The first rig whose frame box contains the position, if any. */
    public @Nullable BlockPos frameOwner(BlockPos pos) {
        // With more than one match, the result follows HashMap iteration order, not the order
        // entries were put.
        for (Entry e : entries.values()) {
            if (e.frame != null && e.frame.isInside(pos)) return e.controller;
        }
        return null;
    }

    /** Another rig whose shell intersects the box. */
    public @Nullable BlockPos sharedShell(BlockPos self, BoundingBox shell) {
        for (Entry e : entries.values()) {
            if (!e.controller.equals(self) && e.shell != null && e.shell.intersects(shell)) {
                return e.controller;
            }
        }
        return null;
    }

    /**
     * Another rig whose claimed area overlaps the given claimed area or shell, or whose shell
     * overlaps the given claimed area.
     */
    public @Nullable BlockPos overlapping(BlockPos self, BoundingBox claimed, BoundingBox shell) {
        // Checks run in a fixed order: the other rig's claimed area against our claimed area, then
        // against our shell, then the other rig's shell against our claimed area. Shell against
        // shell is left to sharedShell.
        for (Entry e : entries.values()) {
            if (e.controller.equals(self)) continue;
            if (e.claimed != null && (e.claimed.intersects(claimed) || e.claimed.intersects(shell))) {
                return e.controller;
            }
            if (e.shell != null && e.shell.intersects(claimed)) return e.controller;
        }
        return null;
    }

    private static RigRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        RigRegistry reg = new RigRegistry();
        ListTag list = tag.getList("rigs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Falls back to null when the controller position cannot be read, so the check below
            // drops the entry.
            BlockPos controller = NbtUtils.readBlockPos(t, "controller").orElse(null);
            BoundingBox reach = readBox(t, "reach");
            // An entry without a six-int reach array is dropped as well; the other three boxes may
            // be absent and load as null.
            if (controller == null || reach == null) continue;
            reg.entries.put(controller, new Entry(controller, reach, readBox(t, "shell"),
                    readBox(t, "claimed"), readBox(t, "frame"), t.getBoolean("running")));
        }
        return reg;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag t = new CompoundTag();
            t.put("controller", NbtUtils.writeBlockPos(e.controller));
            writeBox(t, "reach", e.reach);
            writeBox(t, "shell", e.shell);
            writeBox(t, "claimed", e.claimed);
            writeBox(t, "frame", e.frame);
            t.putBoolean("running", e.running);
            list.add(t);
        }
        tag.put("rigs", list);
        return tag;
    }

    /**
     * A null box writes no key at all; readBox then gets an empty array for that key and returns
     * null, so optional boxes keep their null through a save and load.
     */
    public static void writeBox(CompoundTag tag, String key, @Nullable BoundingBox box) {
        if (box != null) {
            tag.putIntArray(key, new int[] {
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
        }
    }

    public static @Nullable BoundingBox readBox(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        // Any array length other than six, including the empty array for a missing key, reads as
        // no box.
        return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : null;
    }
}
