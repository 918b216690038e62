// Stand-in for NeoForge's FakePlayer: a server player with no client behind it. It never ticks, ignores
// messages and stats, cannot be hurt and does not die.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {}

    @Override
    public void awardStat(Stat<?> stat, int amount) {}

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return true; }

    @Override
    public boolean canHarmPlayer(Player player) { return false; }

    @Override
    public void die(DamageSource source) {}

    @Override
    public void tick() {}
}
