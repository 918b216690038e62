package com.vallevan.colossalquarry.platform;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * A stand-in {@link ServerPlayer} the quarry acts as. It never ticks, ignores
 * messages and stats, cannot be harmed and has no death path.
 *
 * Instances are cached one per level and profile UUID.
 */
public final class QuarryPlayer extends ServerPlayer {

    private static final Map<ServerLevel, Map<UUID, QuarryPlayer>> CACHE = new WeakHashMap<>();

    private QuarryPlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile, ClientInformation.createDefault());
    }

    /**
     * Synchronized because the cache maps are plain, unsynchronized maps. The profile from the
     * first call for a UUID is kept; later calls with the same UUID get that instance even if the
     * name differs.
     */
    public static synchronized QuarryPlayer get(ServerLevel level, GameProfile profile) {
        CACHE.keySet().removeIf(l -> l.getServer() != level.getServer());
        return CACHE.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(profile.getId(), id -> new QuarryPlayer(level, profile));
    }

    /**
     * Never ticked, so nothing in the player's per-tick logic runs for it.
     */
    @Override
    public void tick() {
        // Intentionally do nothing.
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
    }

    /**
     * Immune to every damage source.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    /**
     * Can never harm another player.
     */
    @Override
    public boolean canHarmPlayer(Player player) {
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // Intentionally do nothing.
    }
}
