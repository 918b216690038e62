// Stand-in for Minecraft 1.21.1's Language: the current translation table that translatable components
// read. By default (as NeoForge does on a server) it is every assets/<namespace>/lang/en_us.json on the
// class path, read on first use; inject replaces it. Leaves out right-to-left and visual ordering.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public abstract class Language {
    private static final String DEFAULT = "en_us";
    private static volatile Language instance;

    /**
     * The real Language loads its default when the class initialises and returns whatever was
     * injected, null included; here the load waits for the first call, and after inject(null) the
     * next call reads the files again instead of answering null.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** Reads a lang file (a flat JSON object of key to text) into the output. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        // Each value is stored exactly as written in this stub, whereas the real loader first
        // rewrites numeric format specifiers such as %d or %.2f into %s.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) output.accept(e.getKey(), e.getValue().getAsString());
    }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        String file = "lang/" + DEFAULT + ".json";
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Paths.get(root.toURI()))) {
                        for (Path ns : namespaces.toList()) {
                            Path lang = ns.resolve(file);
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    loadFromJson(in, table::put);
                                }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    URLConnection c = root.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) c).getJarFile()) {
                        List<JarEntry> langs = jar.stream()
                                .filter(e -> e.getName().matches("assets/[^/]+/" + file.replace(".", "\\."))).toList();
                        for (JarEntry e : langs) {
                            try (InputStream in = jar.getInputStream(e)) {
                                loadFromJson(in, table::put);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException | java.net.URISyntaxException e) {
            LoggerFactory.getLogger(Language.class).warn("Couldn't read the language files", e);
        }
        return fromMap(table);
    }

    /** Not in the real class: a language over a fixed table. */
    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return copy.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
