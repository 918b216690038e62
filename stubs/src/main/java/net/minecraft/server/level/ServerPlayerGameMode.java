// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode: a server player's game mode and its block actions.
// destroyBlock removes the block through Level.destroyBlock (drops unless creative); using an item on a
// block passes for now. Events, tools and mining progress are left out.
//
// Constructor: public ServerPlayerGameMode(ServerPlayer player) (ServerPlayer makes its own).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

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
        if (gameModeForPlayer == GameType.SPECTATOR) return false;
        return level.destroyBlock(pos, !isCreative(), player);
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
