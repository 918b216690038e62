// Stand-in for Minecraft 1.21.1's IntProvider: an int sampled from a random source (codecs left out).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
