package com.vallevan.colossalquarry.platform;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.hologram.HologramSync;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's NeoForge-specific operations: capability/attachment lookups, the stand-in
 * player, and packets.
 */
public final class Platform {

    private Platform() {}

    // --- capability / attachment lookups -------------------------------------------

    /** The block's item handler on a side, or null. */
    @Nullable
    public static IItemHandler itemHandlerAt(Level level, BlockPos pos, @Nullable Direction side) {
        // A null side asks for the handler the block exposes regardless of face, if it has one.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
    }

    /** The block's Forge Energy storage on a side, or null. */
    @Nullable
    public static IEnergyStorage energyAt(Level level, BlockPos pos, @Nullable Direction side) {
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
    }

    /** The block's fluid handler on a side, or null. */
    @Nullable
    public static IFluidHandler fluidHandlerAt(Level level, BlockPos pos, @Nullable Direction side) {
        return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    /** Tells NeoForge a position's capabilities changed. */
    public static void invalidateCapabilities(Level level, BlockPos pos) {
        // Call this whenever the handlers a block exposes change, or capability lookups can keep
        // returning the old handler.
        level.invalidateCapabilities(pos);
    }

    /** A server "stand-in" player (a NeoForge fake player) carrying the given game profile. */
    public static ServerPlayer standInPlayer(ServerLevel level, com.mojang.authlib.GameProfile profile) {
        // NeoForge keeps fake players per profile, so the same profile can yield a shared
        // instance. Keep no per-call state on it.
        return FakePlayerFactory.get(level, profile);
    }

    // --- recipes --------------------------------------------------------------------

    /** An item's smelting burn time, in ticks (0 = not fuel). */
    public static int burnTime(ItemStack stack) {
        // Only the smelting burn time is read. Other furnace recipe types may rate the same fuel
        // differently.
        return stack.getBurnTime(RecipeType.SMELTING);
    }

    // --- data attachments -----------------------------------------------------------

    /** The quarry upgrade data attached to an item, or null if it isn't one. */
    @Nullable
    public static QuarryUpgrade upgradeOf(ItemStack stack) {
        // The data comes from the item type, not the stack, so every stack of one item gets the
        // same upgrade.
        return stack.getItemHolder().getData(ModContent.QUARRY_UPGRADE);
    }

    // --- networking -----------------------------------------------------------------

    /** Whether a player has our hologram channel registered. */
    public static boolean canReceiveHologram(ServerPlayer player) {
        // Never send custom payloads to a fake player.
        if (player instanceof net.neoforged.neoforge.common.util.FakePlayer) return false;
        // Besides fake players, a player whose connection is not set up yet also gets nothing.
        return player.connection != null
                && player.connection.hasChannel(HologramSync.TYPE);
    }

    /** Send a hologram snapshot to one player (no-op if they don't have the channel). */
    public static void sendHologram(ServerPlayer player, HologramSync msg) {
        // Dropping the packet silently is expected: the payloads are optional, so a client without
        // the mod simply sees no hologram.
        if (canReceiveHologram(player)) PacketDistributor.sendToPlayer(player, msg);
    }
}
