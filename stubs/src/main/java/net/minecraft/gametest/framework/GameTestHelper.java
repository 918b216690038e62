// Stand-in for Minecraft 1.21.1's GameTestHelper: a test's view of its level, in positions relative to the
// test structure's origin (turned by the test's rotation). Block reads and writes go to the ServerLevel;
// scheduling calls are stored in the GameTestInfo for the runner; failed checks throw GameTestAssertException.
// Using a block tries the held item on the block, then the block itself, then the item's own use on it.
package net.minecraft.gametest.framework;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    public BlockState getBlockState(BlockPos pos) {
        return getLevel().getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        // A missing block entity gives null in this stub, unlike Minecraft, which throws
        // GameTestAssertPosException there.
        return (T) getLevel().getBlockEntity(absolutePos(pos));
    }

    public void setBlock(BlockPos pos, Block block) {
        getLevel().setBlock(absolutePos(pos), block.defaultBlockState(), 3);
    }

    public Player makeMockPlayer(GameType gameType) {
        return new Player(getLevel(), BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return gameType == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return gameType.isCreative();
            }
        };
    }

    public void useBlock(BlockPos pos, Player player) {
        BlockPos abs = absolutePos(pos);
        BlockState state = getLevel().getBlockState(abs);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, true);
        ItemInteractionResult result = state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), getLevel(),
                player, InteractionHand.MAIN_HAND, hit);
        if (result.consumesAction()) return;
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && state.useWithoutItem(getLevel(), player, hit).consumesAction()) return;
        player.getItemInHand(InteractionHand.MAIN_HAND).useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    public BlockPos absolutePos(BlockPos pos) {
        return turn(pos, testInfo.getRotation()).offset(testInfo.getStructureBlockPos());
    }

    public BlockPos relativePos(BlockPos pos) {
        Rotation back = switch (testInfo.getRotation()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> testInfo.getRotation();
        };
        return turn(pos.subtract(testInfo.getStructureBlockPos()), back);
    }

    /** Turns a relative position about the origin, as structures turn. */
    private static BlockPos turn(BlockPos p, Rotation rotation) {
        return switch (rotation) {
            case NONE -> p;
            case CLOCKWISE_90 -> new BlockPos(-p.getZ(), p.getY(), p.getX());
            case CLOCKWISE_180 -> new BlockPos(-p.getX(), p.getY(), -p.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(p.getZ(), p.getY(), -p.getX());
        };
    }

    public long getTick() {
        return testInfo.getTick();
    }

    public void runAtTickTime(long tickTime, Runnable task) {
        testInfo.setRunAtTickTime(tickTime, task);
    }

    public void runAfterDelay(long delay, Runnable task) {
        runAtTickTime(getTick() + delay, task);
    }

    public void onEachTick(Runnable task) {
        testInfo.onEachTick(task);
    }

    public void succeedWhen(Runnable criterion) {
        testInfo.succeedWhen(criterion);
    }

    public void succeed() {
        testInfo.succeed();
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) {
            // A mismatch throws a plain GameTestAssertException here; Minecraft throws its
            // subclass GameTestAssertPosException, which also carries the absolute and relative
            // positions and the tick.
            throw new GameTestAssertException("Expected " + BuiltInRegistries.BLOCK.getKey(block) + ", got "
                    + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos + " (" + absolutePos(pos) + ")");
        }
    }
}
