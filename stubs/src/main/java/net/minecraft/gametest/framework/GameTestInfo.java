// Stand-in for Minecraft 1.21.1's GameTestInfo: one test being run — its function, rotation, level, structure
// origin and tick — and the callbacks its helper scheduled (at a tick, every tick, success conditions), kept
// for the runner. Running them (the tick loop) is left out.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

public class GameTestInfo {
    private final TestFunction testFunction;
    private final Rotation rotation;
    private final ServerLevel level;
    private final RetryOptions retryOptions;
    private BlockPos structureBlockPos = BlockPos.ZERO;
    private long tickCount;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private boolean done;
    private @Nullable Throwable error;

    public GameTestInfo(TestFunction testFunction, Rotation rotation, ServerLevel level, RetryOptions retryOptions) {
        this.testFunction = testFunction;
        this.rotation = rotation;
        this.level = level;
        this.retryOptions = retryOptions;
    }

    public String getTestName() {
        return testFunction.testName();
    }

    public TestFunction getTestFunction() {
        return testFunction;
    }

    public RetryOptions retryOptions() {
        return retryOptions;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getStructureBlockPos() {
        return structureBlockPos;
    }

    public void setStructureBlockPos(BlockPos pos) {
        this.structureBlockPos = pos.immutable();
    }

    /** Ticks since the test started. */
    public long getTick() {
        return tickCount;
    }

    public void setRunAtTickTime(long tick, Runnable task) {
        scheduled.add(new Scheduled(tick, task));
    }

    /** Stand-in: a task run on every tick until the test ends. */
    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    /** Stand-in: a check tried each tick; the test succeeds once it stops throwing GameTestAssertException. */
    public void succeedWhen(Runnable criterion) {
        successConditions.add(criterion);
    }

    /** Stand-in: the tasks set for a test tick, in the order they were set. */
    public List<Scheduled> scheduled() {
        return scheduled;
    }

    public List<Runnable> eachTick() {
        return eachTick;
    }

    public List<Runnable> successConditions() {
        return successConditions;
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable error) {
        if (this.error == null) this.error = error;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public @Nullable Throwable getError() {
        return error;
    }

    /** A task set for a test tick. */
    public record Scheduled(long tick, Runnable task) {
    }
}
