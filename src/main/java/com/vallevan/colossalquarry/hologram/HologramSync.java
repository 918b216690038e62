package com.vallevan.colossalquarry.hologram;

import com.vallevan.colossalquarry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One player's whole quarry hologram, server to client: which controller it is
 * for and what it would take to build it, or nothing at all to hide it
 * ({@link #HIDE}). The whole plan is resent on every change.
 */
public record HologramSync(
        @Nullable ResourceKey<Level> dimension,
        @Nullable BlockPos controller,
        @Nullable HologramPlan plan
) implements CustomPacketPayload {
    /**
     * `visible` looks only at the plan. A sync with a plan must also carry a dimension and a
     * controller, since `write` sends both.
     */
    public static final HologramSync HIDE = new HologramSync(null, null, null);

    public static final Type<HologramSync> TYPE = new Type<>(ModContent.id("hologram"));
    public static final StreamCodec<FriendlyByteBuf, HologramSync> STREAM_CODEC = CustomPacketPayload.codec(
            HologramSync::write,
            HologramSync::read
    );

    public static HologramSync show(ResourceKey<Level> dimension, BlockPos controller, HologramPlan plan) {
        return new HologramSync(dimension, controller, plan);
    }

    public boolean visible() {
        return plan != null;
    }

    public void write(FriendlyByteBuf buf) {
        // A leading false means hide, and nothing else follows.
        buf.writeBoolean(visible());
        if (visible()) {
            buf.writeResourceKey(dimension);
            buf.writeBlockPos(controller);
            plan.write(buf);
        }
    }

    public static HologramSync read(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            // Every hide that is read back is the shared HIDE instance.
            return HIDE;
        }
        // Arguments are evaluated left to right, matching the write order: dimension, controller,
        // plan.
        return new HologramSync(buf.readResourceKey(Registries.DIMENSION), buf.readBlockPos(), HologramPlan.read(buf));
    }

    @Override
    public Type<HologramSync> type() {
        return TYPE;
    }
}
