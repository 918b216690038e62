// Stand-in for Minecraft 1.21.1's RandomSource: a seedable random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) { return new Simple(seed); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    RandomSource fork();

    /**
     * An empty or reversed range returns origin here, whereas Minecraft's RandomSource throws
     * IllegalArgumentException for it.
     */
    default int nextInt(int origin, int bound) { return origin >= bound ? origin : origin + nextInt(bound - origin); }
    default int nextIntBetweenInclusive(int lo, int hi) { return nextInt(hi - lo + 1) + lo; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    /** The plain source behind {@link #create}. */
    final class Simple implements RandomSource {
        private final Random random;
        Simple(long seed) { random = new Random(seed); }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
        @Override public RandomSource fork() { return new Simple(random.nextLong()); }
    }
}
