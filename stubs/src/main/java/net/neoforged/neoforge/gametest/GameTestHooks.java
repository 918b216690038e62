// Stand-in for NeoForge 21.1's GameTestHooks: whether game tests are on (the system properties
// neoforge.gameTestServer or neoforge.enableGameTest; the IDE flag is left out), and registerGametests(), which
// finds the @GameTestHolder classes by scanning the class path (directories and jars) instead of the mod files'
// scan data, and registers their methods for the namespaces in neoforge.enabledGameTestNamespaces (all if unset).
// RegisterGameTestsEvent is left out.
package net.neoforged.neoforge.gametest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestRegistry;

public final class GameTestHooks {
    private static final byte[] HOLDER = "Lnet/neoforged/neoforge/gametest/GameTestHolder;".getBytes(StandardCharsets.UTF_8);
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

    /** Registers the tests of every holder class on the class path, once. */
    public static void registerGametests() {
        if (registered || !isGametestEnabled()) return;
        registered = true;
        Set<String> namespaces = getEnabledNamespaces();
        for (String name : holderClassNames()) {
            try {
                Class<?> c = Class.forName(name, false, GameTestHooks.class.getClassLoader());
                if (!c.isAnnotationPresent(GameTestHolder.class)) continue;
                Method[] methods = c.getDeclaredMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method m : methods) GameTestRegistry.register(m, namespaces);
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: skipped
            }
        }
    }

    /** The classes whose class files name the holder annotation, sorted. */
    private static Set<String> holderClassNames() {
        Set<String> names = new TreeSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                            if (namesHolder(() -> Files.newInputStream(p))) {
                                names.add(className(path.relativize(p).toString().replace(File.separatorChar, '/')));
                            }
                        });
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        for (JarEntry e : jar.stream().filter(Predicate.not(JarEntry::isDirectory)).toList()) {
                            if (e.getName().endsWith(".class") && namesHolder(() -> jar.getInputStream(e))) {
                                names.add(className(e.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // an unreadable class-path entry has no tests
            }
        }
        return names;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.');
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    private static boolean namesHolder(Opener opener) {
        try (InputStream in = opener.open()) {
            byte[] bytes = in.readAllBytes();
            outer:
            for (int i = 0; i + HOLDER.length <= bytes.length; i++) {
                for (int j = 0; j < HOLDER.length; j++) {
                    if (bytes[i + j] != HOLDER[j]) continue outer;
                }
                return true;
            }
        } catch (IOException e) {
            // unreadable: not a holder
        }
        return false;
    }
}
