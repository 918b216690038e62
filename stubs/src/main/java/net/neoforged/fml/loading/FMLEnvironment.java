// Stand-in for NeoForge's FMLEnvironment: the physical side and whether this is a production run.
// A launcher sets both before the mod is built; by default a dedicated server in development.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {}
}
