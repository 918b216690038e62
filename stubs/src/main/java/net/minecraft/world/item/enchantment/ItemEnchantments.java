// Stand-in for Minecraft 1.21.1's ItemEnchantments: enchantment levels as kept on a stack, keyed by the
// enchantment's id (so a set read back by a codec, which has only ids, still answers getLevel for a holder).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, Codec.intRange(1, 255))
            .xmap(m -> new ItemEnchantments(m, Map.of()), e -> e.levels);
    /**
     * Each enchantment is written as its id text, unlike vanilla, which sends the holder through
     * Enchantment.STREAM_CODEC as a registry entry and adds a tooltip flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = ByteBufCodecs
            .<RegistryFriendlyByteBuf, ResourceLocation, Integer, Map<ResourceLocation, Integer>>map(
                    LinkedHashMap::new, ResourceLocation.STREAM_CODEC, ByteBufCodecs.VAR_INT)
            .map(m -> new ItemEnchantments(m, Map.of()), e -> e.levels);

    private final Map<ResourceLocation, Integer> levels;
    private final Map<ResourceLocation, Holder<Enchantment>> holders;

    private ItemEnchantments(Map<ResourceLocation, Integer> levels, Map<ResourceLocation, Holder<Enchantment>> holders) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
        this.holders = Collections.unmodifiableMap(new LinkedHashMap<>(holders));
    }

    @Nullable
    private static ResourceLocation idOf(Holder<Enchantment> holder) {
        return holder.unwrapKey().map(k -> k.location()).orElse(null);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        ResourceLocation id = idOf(enchantment);
        return id == null ? 0 : levels.getOrDefault(id, 0);
    }

    /** The levels by enchantment id (for the stand-in's effect and loot code). */
    Map<ResourceLocation, Integer> levels() {
        return levels;
    }

    /** The holders known to this set (those added through Mutable; ids read by a codec have none). */
    public Set<Holder<Enchantment>> keySet() {
        return new LinkedHashSet<>(holders.values());
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    public static class Mutable {
        private final Map<ResourceLocation, Integer> levels;
        private final Map<ResourceLocation, Holder<Enchantment>> holders;

        public Mutable(ItemEnchantments from) {
            levels = new LinkedHashMap<>(from.levels);
            holders = new LinkedHashMap<>(from.holders);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            ResourceLocation id = idOf(enchantment);
            // A holder with no registry key, such as a direct holder, is silently ignored here.
            // Vanilla keys its map by the holder itself, so it would store such a holder and
            // report its level.
            if (id == null) return;
            if (level <= 0) {
                levels.remove(id);
                holders.remove(id);
            } else {
                levels.put(id, Math.min(level, 255));
                holders.put(id, enchantment);
            }
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > getLevel(enchantment)) set(enchantment, level);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            ResourceLocation id = idOf(enchantment);
            return id == null ? 0 : levels.getOrDefault(id, 0);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(levels, holders);
        }
    }
}
