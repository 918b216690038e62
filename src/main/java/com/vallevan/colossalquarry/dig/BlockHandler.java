package com.vallevan.colossalquarry.dig;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.upgrade.SieveFilter;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The per-block decision and break, shared by the diggers of the mod.
 *
 * <p>{@link #classify} decides what happens to a block and has no side effects;
 * {@link #remove} performs the break and hands what it yields to a {@link Sink}.
 * {@link #breakAllowed} and {@link #placeAllowed} ask other mods through NeoForge events.
 */
public final class BlockHandler {

    /**
     * Static helpers only; never instantiated.
     */
    private BlockHandler() {}

    public enum Verdict {
        SKIP,
        PROTECTED,
        /** A fluid source block, handed to {@link Sink#acceptFluid acceptFluid} and removed. */
        FLUID_SOURCE,
        BREAK
    }

    /**
     * Where a break sends what it produced. Methods an implementation does not need stay
     * defaulted.
     */
    public interface Sink {
        /** The level the block is removed from. */
        ServerLevel level();

        /** The tool the break is performed (and drops resolved) with. */
        ItemStack tool();

        /** The player used as block-break context. */
        ServerPlayer standInPlayer();

        /** Whether {@code stack} is to be destroyed instead of stored. */
        boolean voids(ItemStack stack);

        /** One drop. Called per stack, in the order loot gave them. */
        void store(ItemStack stack);

        /**
         * Receives a captured source block before it is replaced with air. The default does
         * nothing with it.
         */
        default void acceptFluid(BlockPos pos, FluidState fluid) {}

        /**
         * Fired after a mined block's drops have been stored. The block is gone, so this
         * carries only what it had.
         */
        default void onBlockMined(BlockPos pos, BlockState state) {}

        /** Whether XP should be credited for broken blocks at all. */
        default boolean collectsXp() { return false; }

        /** Credit {@code points} XP for a broken block. */
        default void addXp(int points) {}

        /**
         * A block to leave behind in the removed cell, or {@code null} for plain removal.
         */
        @Nullable
        default BlockState replacementFor(BlockPos pos, BlockState mined, boolean digAll) {
            return null;
        }
    }

    /** Classification without a sieve filter. */
    public static Verdict classify(ServerLevel level, BlockPos pos, BlockState state,
            boolean digAll, boolean skipBlockEntities) {
        return classify(level, pos, state, digAll, skipBlockEntities, null);
    }

    /**
     * @param digAll True for Dig All, the only mode that takes fluid source blocks. Otherwise
     *               only ores are broken, and a {@code sieve}, when given, overrides the ore test.
     * @param skipBlockEntities Whether blocks with a block entity are skipped.
     */
    public static Verdict classify(ServerLevel level, BlockPos pos, BlockState state,
            boolean digAll, boolean skipBlockEntities, @Nullable SieveFilter sieve) {
        // Order matters: liquids are settled before the other tests, so a fluid block only ever
        // yields FLUID_SOURCE or SKIP, never BREAK.
        if (state.isAir()) return Verdict.SKIP;
        if (state.getBlock() instanceof LiquidBlock) {
            final FluidState fluid = state.getFluidState();
            // Flowing fluid is skipped in every mode, and sources are skipped outside Dig All.
            return digAll && fluid.isSource() ? Verdict.FLUID_SOURCE : Verdict.SKIP;
        }
        // The mod's own blocks are never broken by a digger.
        if (isOurs(state)) return Verdict.SKIP;
        // A negative destroy speed marks an unbreakable block, such as bedrock.
        if (state.getDestroySpeed(level, pos) < 0) return Verdict.SKIP;
        if (skipBlockEntities && state.hasBlockEntity()) return Verdict.SKIP;
        if (state.is(ModContent.NEVER_MINE)) return Verdict.SKIP;
        if (!digAll) {
            // The sieve's decision overrides the built-in ore set either way.
            final Boolean listed = sieve == null ? null : sieve.decide(state);
            // With a sieve, true breaks even a non-ore, false skips even an ore, and null falls
            // back to isOre.
            if (listed != null ? !listed : !isOre(state)) return Verdict.SKIP;
        }
        return Verdict.BREAK;
    }

    /**
     * Ore detection: the NeoForge {@code c:ores} tag plus the mod's sieve extras tag.
     */
    public static boolean isOre(BlockState state) {
        return state.is(Tags.Blocks.ORES) || state.is(ModContent.ORE_SIEVE_EXTRAS);
    }

    /** Any block of this mod. */
    public static boolean isOurs(BlockState state) {
        // Matches on the registry namespace, so every block registered under it counts, whatever
        // its path.
        return "colossalquarry".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /**
     * Fire a BreakEvent as {@code player} holding {@code tool} at the block, so other mods
     * (claims, protections) can cancel the break.
     */
    public static boolean breakAllowed(ServerLevel level, BlockPos pos, BlockState state,
            ServerPlayer player, ItemStack tool) {
        // Both the player's position and its main-hand item are changed and stay changed after the
        // call. Listeners see the player at the block's centre.
        player.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        final BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * Fire an EntityPlaceEvent as {@code player} at the block, so other mods can cancel a
     * placement there.
     */
    public static boolean placeAllowed(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Only the position is changed here; the held item is left as it was.
        player.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // The block below is passed as the placed-against state.
        final BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        final BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                snapshot, level.getBlockState(pos.below()), player);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * Remove one BREAK or FLUID_SOURCE block and deliver what it yields to {@code sink}.
     *
     * <p>Drops come from {@code getDrops} with the stand-in player and tool, and XP from
     * {@code getExpDrop} with the live block entity, both read before the block is replaced.
     */
    public static void remove(Sink sink, BlockPos pos, BlockState state, Verdict verdict,
            boolean digAll) {
        final ServerLevel level = sink.level();
        if (verdict == Verdict.FLUID_SOURCE) {
            // The sink sees the fluid before the cell becomes air. Flag 3 updates neighbours and
            // sends the change to clients.
            sink.acceptFluid(pos, state.getFluidState());
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return;
        }
        final ItemStack tool = sink.tool();
        // Drops are resolved with a null block entity, so contents held only by a block entity are
        // not part of them.
        final List<ItemStack> drops = Block.getDrops(state, level, pos, null, sink.standInPlayer(), tool);
        if (sink.collectsXp()) {
            // Read while the block and its block entity are still in place. Tool enchantments are
            // applied to the base XP.
            final int xp = EnchantmentHelper.processBlockExperience(level, tool,
                    state.getExpDrop(level, pos, level.getBlockEntity(pos), sink.standInPlayer(), tool));
            if (xp > 0) sink.addXp(xp);
        }
        // Outside Dig All a waterlogged block leaves its fluid behind.
        final FluidState fluid = state.getFluidState();
        BlockState after = digAll || fluid.isEmpty() ? Blocks.AIR.defaultBlockState()
                : fluid.createLegacyBlock();
        // A replacement from the sink wins over both air and the leftover fluid.
        final BlockState rock = sink.replacementFor(pos, state, digAll);
        if (rock != null) after = rock;
        level.setBlock(pos, after, Block.UPDATE_ALL);
        // Drops are delivered only after the cell is replaced. Empty and voided stacks never reach
        // store.
        for (final ItemStack drop : drops) {
            if (drop.isEmpty() || sink.voids(drop)) continue;
            sink.store(drop);
        }
        // Called once per broken block, after every drop is handled.
        sink.onBlockMined(pos, state);
    }
}
