package com.vallevan.colossalquarry.hologram;

import com.vallevan.colossalquarry.ModContent;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client's hologram preference: whether the hologram opens when the player
 * places a controller. The whole preference is sent, not a toggle.
 */
public record HologramPrefs(boolean showOnPlace) implements CustomPacketPayload {
    /**
     * This id names the payload on both sides.
     */
    public static final Type<HologramPrefs> TYPE = new Type<>(ModContent.id("hologram_prefs"));
    /**
     * `write` and `read` must keep the same single boolean field.
     */
    public static final StreamCodec<FriendlyByteBuf, HologramPrefs> STREAM_CODEC = CustomPacketPayload.codec(
            HologramPrefs::write,
            HologramPrefs::read
    );

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(showOnPlace);
    }

    public static HologramPrefs read(FriendlyByteBuf buf) {
        return new HologramPrefs(buf.readBoolean());
    }

    @Override
    public Type<HologramPrefs> type() {
        return TYPE;
    }
}
