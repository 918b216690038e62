package com.vallevan.colossalquarry.client.gantry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

/** Profiling counters and the switch to the classic CPU renderer.
 *
 * <p>{@link #startSampling}/{@link #stopSampling} open and close the sampling window; while it is open, render
 * timings and sway measurements are gathered. */
public final class GantryBench {
    /** True between {@link #startSampling} and {@link #stopSampling}. */
    private static boolean sampling;

    /**
     * Every counter is zeroed before the window opens, so each window reports only its own
     * figures.
     */
    static void startSampling() {
        renderNanos = 0;
        renderFrames = 0;
        renderBoxes = 0;
        swayStepOld = swayMaxOld = 0;
        swayStepNew = swayMaxNew = 0;
        swayStepSumOld = swayStepSumNew = 0;
        swayTicks = 0;
        sampling = true;
    }

    // Sway comparison between the old and the new model: the largest per-tick step and the largest angle of each.
    static float swayStepOld, swayStepNew, swayMaxOld, swayMaxNew;
    // Summed over every tick of the window, so a mean step can be taken over swayTicks.
    static double swayStepSumOld, swayStepSumNew;
    static int swayTicks;

    /** Records one tick of sway for both models. */
    static void sway(float stepNew, float stepOld, float angleNew, float angleOld) {
        // Only maxima are kept here. The means come from the sums divided by swayTicks.
        swayStepNew = Math.max(swayStepNew, stepNew);
        swayStepOld = Math.max(swayStepOld, stepOld);
        swayMaxNew = Math.max(swayMaxNew, angleNew);
        swayMaxOld = Math.max(swayMaxOld, angleOld);
        swayStepSumNew += stepNew;
        swayStepSumOld += stepOld;
        swayTicks++;
    }

    /** Draw through the classic CPU gantry instead of the default path. */
    static boolean classic;
    public static boolean classic() { return classic; }
    public static void renderClassic(QuarryControllerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        ClassicGantry.render(be, partialTick, pose, buffers);
    }

    /** Whether the sampling window is open. */
    public static boolean isSampling() { return sampling; }

    /** Closes the sampling window. */
    static void stopSampling() {
        // The counters are left untouched so they can still be read after the window closes.
        sampling = false;
    }
    static long renderNanos, renderFrames, renderBoxes;
    /**
     * This accumulates whether or not sampling is open. Only startSampling zeroes it. The mean
     * frame cost is renderNanos / renderFrames.
     */
    public static void onRendered(long nanos, int boxes) { renderNanos += nanos; renderFrames++; renderBoxes += boxes; }
    private GantryBench() {}
}
