package com.vallevan.colossalquarry.client;

import java.util.function.ToLongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Game-time source for the rig visuals. An installed scene clock is used for levels other
 * than the client's current one; otherwise the level's own game time is used.
 */
public final class RenderClock {

    /**
     * Volatile, so a clock installed from another thread is seen by the render thread.
     */
    private static volatile ToLongFunction<Level> sceneClock;

    private RenderClock() {
    }

    /**
     * Passing null removes the scene clock, so every level falls back to its own game time.
     */
    public static void setSceneClock(ToLongFunction<Level> clock) {
        sceneClock = clock;
    }

    /** {@code level.getGameTime()}, or the installed scene clock's value for other levels. */
    public static long ticks(Level level) {
        ToLongFunction<Level> c = sceneClock;
        // The check compares identity with the client's current level, not equality.
        return c != null && level != Minecraft.getInstance().level
                ? c.applyAsLong(level) : level.getGameTime();
    }
}
