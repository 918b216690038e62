// Stand-in for Minecraft 1.21.1's LootItemFunction: changes a rolled stack. fromJson reads the vanilla functions
// block loot uses: set_count, apply_bonus (ore_drops, uniform_bonus_count, binomial_with_bonus_count),
// explosion_decay, limit_count and copy_components from the block entity (include/exclude lists), each with its
// own conditions. Other functions are refused at load.
package net.minecraft.world.level.storage.loot.functions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    static LootItemFunction fromJson(JsonObject o) {
        String type = ResourceLocation.parse(o.get("function").getAsString()).toString();
        LootItemFunction f = switch (type) {
            case "minecraft:set_count" -> {
                NumberProvider count = NumberProvider.fromJson(o.get("count"));
                boolean add = o.has("add") && o.get("add").getAsBoolean();
                yield (stack, ctx) -> {
                    stack.setCount((add ? stack.getCount() : 0) + count.getInt(ctx));
                    return stack;
                };
            }
            case "minecraft:limit_count" -> {
                JsonObject limit = o.getAsJsonObject("limit");
                NumberProvider min = limit.has("min") ? NumberProvider.fromJson(limit.get("min")) : null;
                NumberProvider max = limit.has("max") ? NumberProvider.fromJson(limit.get("max")) : null;
                yield (stack, ctx) -> {
                    int n = stack.getCount();
                    if (min != null) n = Math.max(n, min.getInt(ctx));
                    if (max != null) n = Math.min(n, max.getInt(ctx));
                    stack.setCount(n);
                    return stack;
                };
            }
            case "minecraft:explosion_decay" -> (stack, ctx) -> {
                Float radius = ctx.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                if (radius == null) return stack;
                int kept = 0;
                for (int i = 0; i < stack.getCount(); i++) if (ctx.getRandom().nextFloat() <= 1.0F / radius) kept++;
                stack.setCount(kept);
                return stack;
            };
            case "minecraft:apply_bonus" -> applyBonus(o);
            case "minecraft:copy_components" -> copyComponents(o);
            default -> throw new JsonParseException("Unsupported loot function " + type);
        };
        List<LootItemCondition> conditions = LootItemCondition.listFromJson(o);
        if (conditions.isEmpty()) return f;
        return (stack, ctx) -> LootItemCondition.allPass(conditions, ctx) ? f.apply(stack, ctx) : stack;
    }

    private static LootItemFunction applyBonus(JsonObject o) {
        ResourceLocation enchantment = ResourceLocation.parse(o.get("enchantment").getAsString());
        String formula = ResourceLocation.parse(o.get("formula").getAsString()).toString();
        JsonObject p = o.has("parameters") ? o.getAsJsonObject("parameters") : new JsonObject();
        return (stack, ctx) -> {
            ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
            if (tool == null) return stack;
            // An enchantment id missing from the level's registry gives level 0 here, so no bonus
            // is added, where vanilla refuses such a table at load.
            int level = LootItemCondition.enchantmentLevel(ctx, tool, enchantment);
            int count = stack.getCount();
            switch (formula) {
                case "minecraft:ore_drops" -> {
                    if (level > 0) count *= Math.max(0, ctx.getRandom().nextInt(level + 2) - 1) + 1;
                }
                case "minecraft:uniform_bonus_count" -> {
                    if (level > 0) count += ctx.getRandom().nextInt(p.get("bonusMultiplier").getAsInt() * level + 1);
                }
                case "minecraft:binomial_with_bonus_count" -> {
                    int trials = level + p.get("extra").getAsInt();
                    float chance = p.get("probability").getAsFloat();
                    for (int i = 0; i < trials; i++) if (ctx.getRandom().nextFloat() < chance) count++;
                }
                // An unknown formula, or a missing bonusMultiplier, extra or probability
                // parameter, fails only when a roll with a tool reaches this switch; vanilla's
                // codec refuses such a table at load.
                default -> throw new IllegalStateException("Unknown apply_bonus formula " + formula);
            }
            stack.setCount(count);
            return stack;
        };
    }

    private static LootItemFunction copyComponents(JsonObject o) {
        String source = o.get("source").getAsString();
        if (!source.equals("block_entity")) throw new JsonParseException("Unsupported copy_components source " + source);
        Set<ResourceLocation> include = o.has("include") ? ids(o.get("include")) : null;
        Set<ResourceLocation> exclude = o.has("exclude") ? ids(o.get("exclude")) : Set.of();
        return (stack, ctx) -> {
            BlockEntity be = ctx.getParamOrNull(LootContextParams.BLOCK_ENTITY);
            if (be == null) return stack;
            DataComponentMap components = be.collectComponents();
            for (DataComponentType<?> type : components.keySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || exclude.contains(id) || (include != null && !include.contains(id))) continue;
                copy(stack, type, components);
            }
            return stack;
        };
    }

    private static <T> void copy(ItemStack stack, DataComponentType<T> type, DataComponentMap from) {
        stack.set(type, from.get(type));
    }

    private static Set<ResourceLocation> ids(JsonElement list) {
        Set<ResourceLocation> out = new HashSet<>();
        for (JsonElement e : list.getAsJsonArray()) out.add(ResourceLocation.parse(e.getAsString()));
        return out;
    }
}
