// Stand-in for Minecraft 1.21.1's LootItemCondition: a test on a loot context. fromJson reads the vanilla forms
// block loot uses: survives_explosion, match_tool (items, tags and the minecraft:enchantments predicate),
// random_chance, table_bonus, inverted, any_of and all_of. Other conditions are refused at load.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public interface LootItemCondition extends Predicate<LootContext> {
    static List<LootItemCondition> listFromJson(JsonObject owner) {
        List<LootItemCondition> out = new ArrayList<>();
        if (owner.has("conditions")) for (JsonElement e : owner.getAsJsonArray("conditions")) out.add(fromJson(e.getAsJsonObject()));
        return out;
    }

    static boolean allPass(List<LootItemCondition> conditions, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
        return true;
    }

    static LootItemCondition fromJson(JsonObject o) {
        String type = o.get("condition").getAsString();
        switch (ResourceLocation.parse(type).toString()) {
            case "minecraft:survives_explosion":
                return ctx -> {
                    Float radius = ctx.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                    return radius == null || ctx.getRandom().nextFloat() <= 1.0F / radius;
                };
            case "minecraft:random_chance": {
                float chance = o.get("chance").getAsFloat();
                // Only a plain number is read for chance; vanilla 1.21.1 also accepts a number
                // provider object here, which makes getAsFloat throw in this stub, so the table is
                // refused at load.
                return ctx -> ctx.getRandom().nextFloat() < chance;
            }
            case "minecraft:table_bonus": {
                ResourceLocation enchantment = ResourceLocation.parse(o.get("enchantment").getAsString());
                JsonArray arr = o.getAsJsonArray("chances");
                float[] chances = new float[arr.size()];
                for (int i = 0; i < chances.length; i++) chances[i] = arr.get(i).getAsFloat();
                return ctx -> {
                    ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
                    int level = tool == null ? 0 : enchantmentLevel(ctx, tool, enchantment);
                    return ctx.getRandom().nextFloat() < chances[Math.min(level, chances.length - 1)];
                };
            }
            case "minecraft:inverted": {
                LootItemCondition term = fromJson(o.getAsJsonObject("term"));
                return ctx -> !term.test(ctx);
            }
            case "minecraft:any_of", "minecraft:all_of": {
                List<LootItemCondition> terms = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("terms")) terms.add(fromJson(e.getAsJsonObject()));
                boolean any = type.endsWith("any_of");
                return ctx -> any ? terms.stream().anyMatch(t -> t.test(ctx)) : terms.stream().allMatch(t -> t.test(ctx));
            }
            case "minecraft:match_tool": {
                JsonObject predicate = o.has("predicate") ? o.getAsJsonObject("predicate") : new JsonObject();
                return ctx -> {
                    ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
                    return tool != null && matchesItem(ctx, tool, predicate);
                };
            }
            default:
                throw new JsonParseException("Unsupported loot condition " + type);
        }
    }

    /** Vanilla's item predicate, in the parts block loot uses: items (ids, a #tag or a list) and enchantments. */
    private static boolean matchesItem(LootContext ctx, ItemStack stack, JsonObject predicate) {
        // Only items and predicates are read: an item id missing from the registry simply does not
        // match, and count or components fields go untested, where vanilla refuses unknown ids at
        // load and tests both fields.
        if (predicate.has("items") && !matchesIds(predicate.get("items"),
                tag -> stack.is(TagKey.create(Registries.ITEM, tag)),
                id -> stack.is(BuiltInRegistries.ITEM.get(id)) && BuiltInRegistries.ITEM.containsKey(id))) {
            return false;
        }
        JsonObject sub = predicate.has("predicates") ? predicate.getAsJsonObject("predicates") : new JsonObject();
        if (sub.has("minecraft:enchantments")) {
            for (JsonElement e : sub.getAsJsonArray("minecraft:enchantments")) {
                if (!matchesEnchantment(ctx, stack, e.getAsJsonObject())) return false;
            }
        }
        for (String key : sub.keySet()) {
            // Any sub-predicate other than enchantments throws here, when a tool is tested rather
            // than at load, and only after the enchantments check has passed; vanilla supports the
            // others.
            if (!key.equals("minecraft:enchantments")) throw new JsonParseException("Unsupported item sub-predicate " + key);
        }
        return true;
    }

    private static boolean matchesEnchantment(LootContext ctx, ItemStack stack, JsonObject o) {
        int min = 1, max = Integer.MAX_VALUE;
        if (o.has("levels")) {
            JsonElement l = o.get("levels");
            if (l.isJsonPrimitive()) min = max = l.getAsInt();
            else {
                if (l.getAsJsonObject().has("min")) min = l.getAsJsonObject().get("min").getAsInt();
                if (l.getAsJsonObject().has("max")) max = l.getAsJsonObject().get("max").getAsInt();
            }
        }
        Registry<Enchantment> registry = ctx.getLevel().registryAccess().<Enchantment>registry(Registries.ENCHANTMENT).orElse(null);
        if (registry == null) return false;
        List<Holder<Enchantment>> candidates = new ArrayList<>();
        if (o.has("enchantments")) {
            matchesIds(o.get("enchantments"), tag -> {
                registry.getTagOrEmpty(TagKey.create(Registries.ENCHANTMENT, tag)).forEach(candidates::add);
                return false;
            }, id -> {
                registry.getHolder(id).ifPresent(candidates::add);
                return false;
            });
        } else {
            registry.holders().forEach(candidates::add);
        }
        for (Holder<Enchantment> h : candidates) {
            int level = EnchantmentHelper.getItemEnchantmentLevel(h, stack);
            if (level > 0 && level >= min && level <= max) return true;
        }
        return false;
    }

    /** Tests an id field that is "ns:id", "#ns:tag" or a list of ids; true if any matches. */
    private static boolean matchesIds(JsonElement ids, Predicate<ResourceLocation> tag, Predicate<ResourceLocation> id) {
        if (ids.isJsonArray()) {
            boolean any = false;
            for (JsonElement e : ids.getAsJsonArray()) any |= matchesIds(e, tag, id);
            return any;
        }
        String s = ids.getAsString();
        return s.startsWith("#") ? tag.test(ResourceLocation.parse(s.substring(1))) : id.test(ResourceLocation.parse(s));
    }

    /** The tool's level of the enchantment with this id, through the level's enchantment registry. */
    static int enchantmentLevel(LootContext ctx, ItemStack tool, ResourceLocation enchantment) {
        // An id missing from the registry yields 0 here rather than a load failure as in vanilla.
        return ctx.getLevel().registryAccess().<Enchantment>registry(Registries.ENCHANTMENT)
                .flatMap(r -> r.getHolder(enchantment))
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
    }
}
