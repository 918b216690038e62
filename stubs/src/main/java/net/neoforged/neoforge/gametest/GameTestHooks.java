// Stand-in for NeoForge 21.1's GameTestHooks: whether game tests are on, by the system properties
// neoforge.gameTestServer or neoforge.enableGameTest (the IDE flag and test registration are left out).
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    private GameTestHooks() {
    }

    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.gameTestServer") || Boolean.getBoolean("neoforge.enableGameTest");
    }
}
