// Stand-in only: the launcher's data loading, in place of Minecraft's reloadable resources and NeoForge's
// data-map loader. Reads from the class path (every root, in order): tags of every built-in registry, the
// registered data maps (decoded with their codecs), loot tables as raw JSON, the en_us language files, and
// the data-driven enchantment registry (data/<ns>/enchantment, for Launcher.registryAccess). loadData (tags,
// data maps, loot tables) runs again on a server's reload.
// A missing entry in a tag or data map is skipped with a warning (vanilla content is partial here);
// data-map "remove" lists and tag entries of other tags are handled, data-map mergers are left out.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.LootTables;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DataLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("DataLoader");

    private record TagEntry(String id, boolean tag, boolean required) {}

    private DataLoader() {}

    static void loadAll(List<DataMapType<?, ?>> dataMapTypes) {
        loadData(dataMapTypes);
        loadLanguage();
    }

    /** The data files a reload reads again: tags, data maps and loot tables. */
    static void loadData(List<DataMapType<?, ?>> dataMapTypes) {
        List<ClasspathResources.Entry> data = ClasspathResources.list("data/");
        // Tags are bound here only for the built-in registries, so the enchantment registry from
        // loadEnchantments gets none, unlike Minecraft, which also loads the tags of its
        // data-driven registries.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) loadTags(registry, data);
        Map<ResourceKey<? extends Registry<?>>, List<DataMapType<?, ?>>> byRegistry = new LinkedHashMap<>();
        for (DataMapType<?, ?> type : dataMapTypes) byRegistry.computeIfAbsent(type.registryKey(), k -> new ArrayList<>()).add(type);
        byRegistry.forEach((key, types) -> loadDataMaps(key, types, data));
        loadLootTables(data);
    }

    /** The files data/<ns>/<dir>/<path>.json as <ns>:<path> -> files, in class-path order. */
    private static Map<ResourceLocation, List<ClasspathResources.Entry>> filesIn(List<ClasspathResources.Entry> data, String dir) {
        Map<ResourceLocation, List<ClasspathResources.Entry>> out = new LinkedHashMap<>();
        for (ClasspathResources.Entry e : data) {
            String[] parts = e.path().split("/", 3);
            if (parts.length < 3 || !parts[2].startsWith(dir + "/") || !parts[2].endsWith(".json")) continue;
            String path = parts[2].substring(dir.length() + 1, parts[2].length() - ".json".length());
            out.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(parts[1], path), k -> new ArrayList<>()).add(e);
        }
        return out;
    }

    private static JsonElement read(ClasspathResources.Entry e) {
        try (InputStream in = e.open(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException ex) {
            throw new UncheckedIOException("Couldn't read " + e.path(), ex);
        }
    }

    // ---- tags

    private static <T> void loadTags(Registry<T> registry, List<ClasspathResources.Entry> data) {
        Map<ResourceLocation, List<TagEntry>> raw = new LinkedHashMap<>();
        filesIn(data, Registries.tagsDirPath(registry.key())).forEach((id, files) -> {
            List<TagEntry> entries = new ArrayList<>();
            for (ClasspathResources.Entry file : files) {
                JsonObject json = read(file).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    String ref = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    boolean required = !v.isJsonObject() || !v.getAsJsonObject().has("required")
                            || v.getAsJsonObject().get("required").getAsBoolean();
                    boolean tag = ref.startsWith("#");
                    entries.add(new TagEntry(tag ? ref.substring(1) : ref, tag, required));
                }
            }
            raw.put(id, entries);
        });
        if (raw.isEmpty()) return;
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) resolve(registry, id, raw, bound, new HashSet<>());
        registry.bindTags(bound);
        LOGGER.debug("Loaded {} tags for {}", bound.size(), registry.key().location());
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, ResourceLocation id, Map<ResourceLocation, List<TagEntry>> raw,
            Map<TagKey<T>, List<Holder<T>>> bound, Set<ResourceLocation> visiting) {
        TagKey<T> key = TagKey.create(registry.key(), id);
        List<Holder<T>> done = bound.get(key);
        if (done != null) return done;
        if (!visiting.add(id)) throw new IllegalStateException("Tag cycle through " + id + " in " + registry.key().location());
        List<Holder<T>> out = new ArrayList<>();
        for (TagEntry e : raw.get(id)) {
            ResourceLocation ref = ResourceLocation.parse(e.id());
            if (e.tag()) {
                if (raw.containsKey(ref)) {
                    for (Holder<T> h : resolve(registry, ref, raw, bound, visiting)) if (!out.contains(h)) out.add(h);
                } else if (e.required()) {
                    LOGGER.warn("Tag {} of {} names the unknown tag #{}; skipped", id, registry.key().location(), ref);
                }
            } else {
                Optional<Holder.Reference<T>> h = registry.getHolder(ref);
                if (h.isPresent()) {
                    if (!out.contains(h.get())) out.add(h.get());
                } else if (e.required()) {
                    LOGGER.warn("Tag {} of {} names the unknown entry {}; skipped", id, registry.key().location(), ref);
                }
            }
        }
        visiting.remove(id);
        bound.put(key, out);
        return out;
    }

    // ---- data maps

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadDataMaps(ResourceKey<? extends Registry<?>> registryKey, List<DataMapType<?, ?>> types,
            List<ClasspathResources.Entry> data) {
        Registry<?> registry = ((Registry<Registry<?>>) (Registry) BuiltInRegistries.REGISTRY).get(registryKey.location());
        if (!(registry instanceof MappedRegistry<?> mapped)) {
            LOGGER.warn("No registry {} for data maps {}", registryKey.location(), types);
            return;
        }
        Map maps = new HashMap<>();
        for (DataMapType<?, ?> type : types) maps.put(type, loadDataMap((Registry) registry, (DataMapType) type, data));
        mapped.setDataMaps(maps);
    }

    private static <R, T> Map<ResourceKey<R>, T> loadDataMap(Registry<R> registry, DataMapType<R, T> type, List<ClasspathResources.Entry> data) {
        String dir = "data_maps/" + Registries.elementsDirPath(registry.key());
        List<ClasspathResources.Entry> files = filesIn(data, dir).getOrDefault(type.id(), List.of());
        Map<ResourceKey<R>, T> out = new LinkedHashMap<>();
        for (ClasspathResources.Entry file : files) {
            JsonObject json = read(file).getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            if (json.has("values")) {
                for (Map.Entry<String, JsonElement> v : json.getAsJsonObject("values").entrySet()) {
                    T value = decode(type, v.getValue(), file.path() + " " + v.getKey());
                    if (value == null) continue;
                    for (ResourceKey<R> key : targets(registry, v.getKey(), file.path())) out.put(key, value);
                }
            }
            if (json.has("remove")) {
                for (JsonElement r : json.getAsJsonArray("remove")) {
                    String ref = r.isJsonObject() ? r.getAsJsonObject().get("key").getAsString() : r.getAsString();
                    targets(registry, ref, file.path()).forEach(out::remove);
                }
            }
        }
        LOGGER.debug("Loaded data map {} with {} entries", type.id(), out.size());
        return out;
    }

    /** The value as given, or in the {"value": ..., "replace": ...} form. */
    private static <T> T decode(DataMapType<?, T> type, JsonElement json, String where) {
        DataResult<T> result = type.codec().parse(JsonOps.INSTANCE, json);
        if (result.isError() && json.isJsonObject() && json.getAsJsonObject().has("value")) {
            result = type.codec().parse(JsonOps.INSTANCE, json.getAsJsonObject().get("value"));
        }
        if (result.isError()) {
            LOGGER.error("Bad data map value in {}: {}", where, result.error().map(e -> e.message()).orElse("?"));
            return null;
        }
        return result.getOrThrow();
    }

    /** The registry keys a data-map entry names: one entry, or every member of a "#tag". */
    private static <R> List<ResourceKey<R>> targets(Registry<R> registry, String ref, String where) {
        List<ResourceKey<R>> out = new ArrayList<>();
        if (ref.startsWith("#")) {
            Optional<HolderSet.Named<R>> tag = registry.getTag(TagKey.create(registry.key(), ResourceLocation.parse(ref.substring(1))));
            tag.ifPresent(set -> set.stream().forEach(h -> h.unwrapKey().ifPresent(out::add)));
        } else {
            ResourceKey<R> key = ResourceKey.create(registry.key(), ResourceLocation.parse(ref));
            if (registry.containsKey(key)) out.add(key);
            else LOGGER.warn("Data map {} names the unknown entry {}; skipped", where, ref);
        }
        return out;
    }

    // ---- data-driven registries

    /** The enchantments of data/<ns>/enchantment/*.json (vanilla's data-driven registry; only what's shipped). */
    static Registry<Enchantment> loadEnchantments() {
        MappedRegistry<Enchantment> registry = new MappedRegistry<>(Registries.ENCHANTMENT);
        filesIn(ClasspathResources.list("data/"), "enchantment").forEach((id, files) -> {
            // An enchantment that fails to decode is logged and left out (or registered from a
            // partial result), unlike Minecraft, whose registry loading collects such errors and
            // then fails.
            DataResult<Enchantment> result = Enchantment.DIRECT_CODEC.parse(JsonOps.INSTANCE, read(files.get(files.size() - 1)));
            result.resultOrPartial(msg -> LOGGER.error("Couldn't load enchantment {}: {}", id, msg)).ifPresent(e ->
                    registry.register(ResourceKey.create(Registries.ENCHANTMENT, id), e, RegistrationInfo.BUILT_IN));
        });
        return registry;
    }

    // ---- loot tables and language

    private static void loadLootTables(List<ClasspathResources.Entry> data) {
        Map<ResourceLocation, JsonElement> tables = new LinkedHashMap<>();
        filesIn(data, "loot_table").forEach((id, files) -> tables.put(id, read(files.get(files.size() - 1))));
        LootTables.load(tables);
        LOGGER.debug("Loaded {} loot tables", tables.size());
    }

    private static void loadLanguage() {
        Map<String, String> table = new HashMap<>();
        for (ClasspathResources.Entry e : ClasspathResources.list("assets/")) {
            // Only the en_us files are read, unlike Minecraft, which loads the selected language
            // over en_us.
            if (!e.path().matches("assets/[^/]+/lang/en_us\\.json")) continue;
            try (InputStream in = e.open()) {
                Language.loadFromJson(in, table::put);
            } catch (IOException ex) {
                throw new UncheckedIOException("Couldn't read " + e.path(), ex);
            }
        }
        Language.inject(Language.fromMap(table));
    }
}
