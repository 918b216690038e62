// Stand-in only: NeoForge's config file handling, plainly. Loads a ModConfigSpec from its TOML file in the
// run folder's config/ (night-config), corrects values of the wrong type or out of range, and (re)writes the
// file with comments when it was missing or needed correcting; then posts ModConfigEvent.Loading. Unload
// posts ModConfigEvent.Unloading. Reloading reads a file again and posts ModConfigEvent.Reloading when its
// modification time differs from the last read (checked from the server tick, in place of NeoForge's file
// watcher) or when asked to (Launcher.reloadConfigs).
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConfigFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigFiles");
    /** Each config's file time when it was last read (or written). */
    private static final Map<ModConfig, FileTime> READ_AT = new HashMap<>();

    private ConfigFiles() {}

    static void load(ModConfig config, Path dir, IEventBus modBus) {
        config.load();
        read(config, dir);
        modBus.post(new ModConfigEvent.Loading(config));
    }

    /** Reads the file of a loaded config again and posts ModConfigEvent.Reloading, as NeoForge does on a change. */
    static void reload(ModConfig config, Path dir, IEventBus modBus) {
        read(config, dir);
        modBus.post(new ModConfigEvent.Reloading(config));
    }

    /** Whether the config's file was changed since it was last read; a missing file counts as unchanged. */
    static boolean changed(ModConfig config, Path dir) {
        try {
            return !Files.getLastModifiedTime(dir.resolve(config.getFileName())).equals(READ_AT.get(config));
        } catch (IOException e) {
            return false;
        }
    }

    private static void read(ModConfig config, Path dir) {
        if (config.getSpec() instanceof ModConfigSpec spec) {
            Path file = dir.resolve(config.getFileName());
            try {
                CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
                boolean exists = Files.isRegularFile(file);
                if (exists) {
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        new TomlParser().parse(r, data, ParsingMode.REPLACE);
                    }
                }
                boolean rewrite = !exists;
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues().values()) {
                    Object raw = convert(data.get(value.getPath()), value.getDefault());
                    if (raw == null || !value.test(raw)) {
                        if (exists) LOGGER.warn("Config {}: {} is missing or invalid; corrected", file, String.join(".", value.getPath()));
                        rewrite = true;
                    }
                    set(value, raw == null ? value.getDefault() : raw);
                }
                if (rewrite) write(spec, file);
                READ_AT.put(config, Files.getLastModifiedTime(file));
            } catch (IOException e) {
                throw new UncheckedIOException("Couldn't load config " + file, e);
            }
            LOGGER.debug("Loaded config {}", file);
        }
    }

    static void unload(ModConfig config, IEventBus modBus) {
        modBus.post(new ModConfigEvent.Unloading(config));
        config.unload();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, Object raw) {
        value.set((T) raw);
    }

    /** The file's raw value in the value's own type, or null when it can't be. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object raw, Object def) {
        if (raw == null) return null;
        if (def instanceof Integer) return raw instanceof Number n && n.longValue() == n.intValue() ? n.intValue() : null;
        if (def instanceof Long) return raw instanceof Number n ? n.longValue() : null;
        if (def instanceof Double) return raw instanceof Number n ? n.doubleValue() : null;
        if (def instanceof Enum<?> e && raw instanceof String s) {
            try {
                return Enum.valueOf((Class) e.getDeclaringClass(), s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        if (def instanceof List<?>) return raw instanceof List<?> l ? new ArrayList<>(l) : null;
        return def.getClass().isInstance(raw) ? raw : null;
    }

    private static void write(ModConfigSpec spec, Path file) throws IOException {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues().values()) {
            Object v = value.getRaw();
            out.set(value.getPath(), v instanceof Enum<?> e ? e.name() : v);
            String[] comment = value.getComment();
            if (comment.length > 0) out.setComment(value.getPath(), " " + String.join("\n ", comment));
        }
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new TomlWriter().write(out, w);
        }
    }
}
