// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode (with NeoForge's event hooks): a server player's game mode
// and its block actions. destroyBlock posts NeoForge's cancellable BreakEvent (already cancelled for spectators
// and adventure players), then removes the block; outside creative a player able to harvest it gets the drops
// through Block.playerDestroy. useItemOn posts PlayerInteractEvent.RightClickBlock and honours its use-block /
// use-item results and sneaking; useItem runs the item's use. Mining progress, tool wear, experience orbs,
// cooldowns and spectators opening block menus are left out.
//
// Constructor: public ServerPlayerGameMode(ServerPlayer player) (ServerPlayer makes its own).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * Only stores the mode; the game also updates the player's abilities, keeps the previous mode
     * and tells the clients.
     */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        // Every adventure player is refused here; NeoForge lets one break a block that their
        // main-hand item may break in adventure mode.
        if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) event.setCanceled(true);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removing = block.playerWillDestroy(level, pos, state, player);
        if (isCreative()) {
            removeBlock(pos);
            return true;
        }
        ItemStack tool = player.getMainHandItem().copy();
        boolean canHarvest = player.hasCorrectToolForDrops(removing);
        if (removeBlock(pos) && canHarvest) block.playerDestroy(level, player, pos, removing, blockEntity, tool);
        return true;
    }

    /** NeoForge's onDestroyedByPlayer: the block gives way to its fluid (or air). */
    private boolean removeBlock(BlockPos pos) {
        return level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // NeoForge posts PlayerInteractEvent.RightClickItem before the use; this stub posts none.
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> used = stack.getItem().use(level, player, hand);
        ItemStack result = used.getObject();
        if (result == stack && result.getCount() == count) return used.getResult();
        if (used.getResult() == InteractionResult.FAIL) return used.getResult();
        if (isCreative() && !result.isEmpty()) result.setCount(count);
        player.setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
        return used.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean holdsSomething = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Any held item bypasses here; the game keeps the block use when both hands' items allow
        // it through doesSneakBypassUse.
        boolean sneakBypass = player.isSecondaryUseActive() && holdsSomething;
        // NeoForge first tries the item's onItemUseFirst unless use-item is FALSE; this stub does
        // not.
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !sneakBypass) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        if (isCreative()) stack.setCount(count);
        return result;
    }
}
