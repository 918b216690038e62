// Stand-in for NeoForge 21.1's GameTestHooks: whether game tests are on (the system properties
// neoforge.gameTestServer or neoforge.enableGameTest; the IDE flag is left out), and registerGametests(), which
// finds the @GameTestHolder classes among the loaded mods' classes (the launcher's scan) instead of the mod files'
// scan data, and registers their methods for the namespaces in neoforge.enabledGameTestNamespaces (all if unset).
// RegisterGameTestsEvent is left out.
package net.neoforged.neoforge.gametest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.neoforged.fml.startup.Launcher;

public final class GameTestHooks {
    private static boolean registered;

    private GameTestHooks() {
    }

    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.gameTestServer") || Boolean.getBoolean("neoforge.enableGameTest");
    }

    public static Set<String> getEnabledNamespaces() {
        String value = System.getProperty("neoforge.enabledGameTestNamespaces", "");
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /** Registers the tests of every holder class of the loaded mods, once. */
    public static void registerGametests() {
        if (registered || !isGametestEnabled()) return;
        registered = true;
        Set<String> namespaces = getEnabledNamespaces();
        for (Class<?> c : Launcher.modClassesAnnotated(GameTestHolder.class)) {
            Method[] methods = c.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) GameTestRegistry.register(m, namespaces);
        }
    }
}
