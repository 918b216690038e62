/*
 * Loads an item-to-upgrade map from every datapack's copy of one JSON file and serves lookups from
 * it. The reload listener merges the copies in stack order into an id-keyed map off-thread, then
 * set resolves the ids to items and publishes an immutable map that get reads. On datapack sync
 * the map is turned back into ids and sent over a channel whose client handler calls the same set,
 * so both sides look up the same data. init only has to run before the channel is used, because
 * the channel is built during static initialisation.
 */
package com.vallevan.colossalquarry.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The item → {@link QuarryUpgrade} data map, loaded by a plain datapack
 * reload listener from {@code data/<ns>/data_maps/item/quarry_upgrade.json}.
 *
 * File format (an entry may be the upgrade itself or wrapped in {@code "value"};
 * tag keys starting with {@code #} are skipped):
 *   {
 *     "replace": false,
 *     "values": {
 *       "namespace:item": { "value": { ... } }
 *     },
 *     "remove": ["namespace:item"]
 *   }
 */
public final class QuarryUpgrades {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation FILE = ModContent.id("data_maps/item/quarry_upgrade.json");

    private static final Codec<Map<ResourceLocation, QuarryUpgrade>> MAP_CODEC =
            Codec.unboundedMap(ResourceLocation.CODEC, QuarryUpgrade.CODEC);

    /** Server → client sync of the loaded upgrade map. */
    private static final SimpleChannel CHANNEL = ChannelBuilder.named(ModContent.id("main"))
            .networkProtocolVersion(1)
            .simpleChannel()
            .messageBuilder(Sync.class)
            .encoder(Sync::encode)
            .decoder(Sync::decode)
            .consumerMainThread(Sync::handle)
            .add();

    /**
     * Starts empty, so get returns null for every item until the first reload. set swaps in a
     * whole new immutable map, so a reader sees either the old map or the new one and never a
     * half-built one.
     */
    private static volatile Map<Item, QuarryUpgrade> byItem = Map.of();

    private QuarryUpgrades() {
    }

    /** Forces static init so the channel is built. */
    public static void init() {
    }

    /** Null when the item is not a registered upgrade. */
    public static @Nullable QuarryUpgrade get(Item item) {
        return byItem.get(item);
    }

    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new Loader());
    }

    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // The message is built once and shared by every recipient.
        Sync msg = new Sync(byId());
        // A non-null player means the sync targets that one player. Otherwise the map goes to
        // every player in the list.
        List<ServerPlayer> players = event.getPlayer() != null
                ? List.of(event.getPlayer()) : event.getPlayerList().getPlayers();
        players.forEach(p -> CHANNEL.send(msg, PacketDistributor.PLAYER.with(p)));
    }

    /**
     * Inverse of set. set keeps only items it found in the registry, so each item here maps back
     * to an id.
     */
    private static Map<ResourceLocation, QuarryUpgrade> byId() {
        Map<ResourceLocation, QuarryUpgrade> out = new HashMap<>();
        byItem.forEach((item, u) -> out.put(BuiltInRegistries.ITEM.getKey(item), u));
        return out;
    }

    /**
     * Ids with no registered item are dropped and logged at debug level only, so a misspelled id
     * in a data file simply never matches.
     */
    private static void set(Map<ResourceLocation, QuarryUpgrade> ids) {
        Map<Item, QuarryUpgrade> m = new HashMap<>();
        ids.forEach((id, u) -> BuiltInRegistries.ITEM.getOptional(id)
                .ifPresentOrElse(item -> m.put(item, u),
                        () -> LOGGER.debug("Colossal Quarry: quarry_upgrade entry for unknown item {} skipped", id)));
        byItem = Map.copyOf(m);
    }

    private static final class Loader extends SimplePreparableReloadListener<Map<ResourceLocation, QuarryUpgrade>> {

        @Override
        protected Map<ResourceLocation, QuarryUpgrade> prepare(ResourceManager manager, ProfilerFiller profiler) {
            // Shared across all packs in the stack. put replaces an existing key, so a later pack
            // overrides an earlier pack's entry for the same item.
            Map<ResourceLocation, QuarryUpgrade> out = new HashMap<>();
            // The resource stack lists each pack's copy of the file, and replace and remove depend
            // on that order.
            for (Resource res : manager.getResourceStack(FILE)) {
                try (Reader r = res.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        // Only drops entries contributed by earlier packs in the
                        // stack; this pack's own entries follow below.
                        out.clear();
                    }
                    if (json.has("values")) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("values").entrySet()) {
                            if (e.getKey().startsWith("#")) {
                                LOGGER.warn("Colossal Quarry: item tags in quarry_upgrade.json are NeoForge-only, skipping {} ({})", e.getKey(), res.sourcePackId());
                                continue;
                            }
                            // {"value": {...}} yields the inner object. Any other element, such as
                            // a bare upgrade object, is parsed as it stands.
                            JsonElement value = e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("value")
                                    ? e.getValue().getAsJsonObject().get("value") : e.getValue();
                            // A bad entry is logged and skipped, and the file's other entries
                            // still load.
                            QuarryUpgrade.CODEC.parse(JsonOps.INSTANCE, value)
                                    .ifSuccess(u -> out.put(ResourceLocation.parse(e.getKey()), u))
                                    .ifError(err -> LOGGER.error("Colossal Quarry: bad quarry_upgrade entry {} in {}: {}",
                                            e.getKey(), res.sourcePackId(), err.message()));
                        }
                    }
                    // Runs after this file's values, so an id listed in both values and remove of
                    // the same file ends up absent.
                    if (json.has("remove")) {
                        json.getAsJsonArray("remove")
                                .forEach(id -> out.remove(ResourceLocation.parse(id.getAsString())));
                    }
                } catch (Exception ex) {
                    // Any failure, such as malformed JSON, a non-object root or an unparsable id,
                    // stops reading this file. Entries it already added stay in out, and later
                    // packs are still read.
                    LOGGER.error("Colossal Quarry: could not read {} from {}", FILE, res.sourcePackId(), ex);
                }
            }
            return out;
        }

        /**
         * Receives the merged map from prepare and publishes it.
         */
        @Override
        protected void apply(Map<ResourceLocation, QuarryUpgrade> data, ResourceManager manager, ProfilerFiller profiler) {
            QuarryUpgrades.set(data);
            // The count is taken after unknown items were filtered out, so it can be lower than
            // the number of entries in the files.
            LOGGER.info("Colossal Quarry: {} upgrade items loaded", byItem.size());
        }
    }

    /**
     * Carries registry ids rather than Item objects and is encoded with the JSON codec.
     */
    private record Sync(Map<ResourceLocation, QuarryUpgrade> upgrades) {
        void encode(FriendlyByteBuf buf) {
            buf.writeJsonWithCodec(MAP_CODEC, upgrades);
        }

        static Sync decode(FriendlyByteBuf buf) {
            return new Sync(buf.readJsonWithCodec(MAP_CODEC));
        }

        /**
         * Registered with consumerMainThread, so the client's map is replaced on the main thread.
         */
        void handle(CustomPayloadEvent.Context ctx) {
            QuarryUpgrades.set(upgrades);
        }
    }
}
