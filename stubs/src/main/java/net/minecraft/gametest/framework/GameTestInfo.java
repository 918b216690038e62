// Stand-in for Minecraft 1.21.1's GameTestInfo: one test being run — its function, rotation, level, structure
// origin and tick count — and the tasks its helper set (at a test tick, every tick, success conditions).
// startTest() runs the test function at tick 0; each tick() then counts one tick and runs what is due: tasks
// set for this tick or earlier, the every-tick tasks, then the success conditions (a GameTestAssertException
// there means "retry next tick"). Any other throw fails the test at once. Past the time-out the conditions get
// one last try, then the test fails with their last message. Retries and required-successes are left out.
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
    private BlockPos structureBlockPos = BlockPos.ZERO;
    private long tickCount;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private boolean done;
    private @Nullable Throwable error;
    private @Nullable GameTestAssertException lastRetry;

    public GameTestInfo(TestFunction testFunction, Rotation rotation, ServerLevel level, RetryOptions retryOptions) {
        this.testFunction = testFunction;
        this.rotation = rotation;
        this.level = level;
    }

    public String getTestName() {
        return testFunction.testName();
    }

    public String getStructureName() {
        return testFunction.structureName();
    }

    public int getTimeoutTicks() {
        return testFunction.maxTicks();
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

    /** Stand-in: a task run on every tick after this one until the test ends. */
    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    /** Stand-in: a check tried each tick; the test succeeds once it stops throwing GameTestAssertException. */
    public void succeedWhen(Runnable criterion) {
        successConditions.add(criterion);
    }

    /** Runs the test function (test tick 0). */
    public void startTest() {
        tickCount = 0;
        try {
            testFunction.run(new GameTestHelper(this));
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** One test tick: counts it, then runs the tasks due, the every-tick tasks and the success conditions. */
    public void tick() {
        if (done) return;
        tickCount++;
        try {
            for (Scheduled due = nextDue(); due != null && !done; due = nextDue()) {
                scheduled.remove(due);
                due.task().run();
            }
            for (int i = 0; i < eachTick.size() && !done; i++) eachTick.get(i).run();
            for (int i = 0; i < successConditions.size() && !done; i++) {
                try {
                    successConditions.get(i).run();
                    succeed();
                } catch (GameTestAssertException e) {
                    lastRetry = e;
                }
            }
        } catch (Throwable t) {
            fail(t);
        }
        if (!done && tickCount > getTimeoutTicks()) {
            fail(new GameTestAssertException("timed out after " + getTimeoutTicks() + " ticks"
                    + (lastRetry != null ? ": " + lastRetry.getMessage() : "")));
        }
    }

    private @Nullable Scheduled nextDue() {
        Scheduled first = null;
        for (Scheduled s : scheduled) {
            if (s.tick() <= tickCount && (first == null || s.tick() < first.tick())) first = s;
        }
        return first;
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable error) {
        if (done) return;
        this.error = error;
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
