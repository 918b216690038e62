package com.vallevan.colossalquarry.dig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * State of an additional drill: its own cursor, progress and position. Only the cursor, the
 * progress and the position are saved.
 */
public final class ExtraDrill {

    /** The drill's own dig sequence. */
    public final DigCursor cursor = new DigCursor();
    public double progress;
    /** The drill's position, if any. */
    @Nullable
    public BlockPos pos;
    /** A packed chunk position, {@code Long.MIN_VALUE} when unset. */
    public long chunk = Long.MIN_VALUE;
    /** The bite in progress, if any. */
    @Nullable
    public BoundingBox bite;
    public long moved = Long.MIN_VALUE;

    /**
     * chunk, bite and moved are not written. load leaves them as they are.
     */
    public CompoundTag save() {
        final CompoundTag n = new CompoundTag();
        n.put("cursor", cursor.save());
        n.putDouble("progress", progress);
        if (pos != null) n.put("pos", NbtUtils.writeBlockPos(pos));
        return n;
    }

    public void load(final CompoundTag n) {
        cursor.load(n.getCompound("cursor"));
        progress = n.getDouble("progress");
        // A missing pos key loads as null.
        pos = NbtUtils.readBlockPos(n, "pos").orElse(null);
    }
}
