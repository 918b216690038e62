// Stand-in for Minecraft 1.21.1's LootPool: rolls (plus bonus rolls by luck) picks among the entries whose
// conditions pass, by weight (plus quality by luck). fromJson reads the vanilla entry types item, alternatives,
// group, sequence, empty and loot_table (another table by id); tag and dynamic entries are refused at load.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final List<Entry> entries;
    private final List<LootItemCondition> conditions;
    private final List<LootItemFunction> functions;
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;

    private LootPool(List<Entry> entries, List<LootItemCondition> conditions, List<LootItemFunction> functions,
                     NumberProvider rolls, NumberProvider bonusRolls) {
        this.entries = entries;
        this.conditions = conditions;
        this.functions = functions;
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
    }

    public static LootPool fromJson(JsonObject o) {
        List<Entry> entries = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("entries")) entries.add(entry(e.getAsJsonObject()));
        return new LootPool(entries, LootItemCondition.listFromJson(o), LootTable.functions(o),
                NumberProvider.fromJson(o.get("rolls")),
                o.has("bonus_rolls") ? NumberProvider.fromJson(o.get("bonus_rolls")) : NumberProvider.constant(0));
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext ctx) {
        if (!LootItemCondition.allPass(conditions, ctx)) return;
        Consumer<ItemStack> decorated = stack -> out.accept(LootTable.apply(functions, stack, ctx));
        int n = rolls.getInt(ctx) + Mth.floor(bonusRolls.getFloat(ctx) * ctx.getLuck());
        for (int i = 0; i < n; i++) addRandomItem(decorated, ctx);
    }

    private void addRandomItem(Consumer<ItemStack> out, LootContext ctx) {
        List<Leaf> chosen = new ArrayList<>();
        for (Entry e : entries) e.expand(ctx, chosen::add);
        if (chosen.isEmpty()) return;
        if (chosen.size() == 1) {
            chosen.get(0).create(out, ctx);
            return;
        }
        int total = 0;
        for (Leaf l : chosen) total += l.weight(ctx.getLuck());
        if (total <= 0) return;
        int pick = ctx.getRandom().nextInt(total);
        for (Leaf l : chosen) {
            pick -= l.weight(ctx.getLuck());
            if (pick < 0) {
                l.create(out, ctx);
                return;
            }
        }
    }

    /** An entry: adds the leaves it expands to and says whether it ran (for alternatives and sequences). */
    private interface Entry {
        boolean expand(LootContext ctx, Consumer<Leaf> out);
    }

    /** A chosen entry that makes stacks. */
    private interface Leaf {
        int weight(float luck);

        void create(Consumer<ItemStack> out, LootContext ctx);
    }

    private static Entry entry(JsonObject o) {
        String type = ResourceLocation.parse(o.get("type").getAsString()).toString();
        List<LootItemCondition> conditions = LootItemCondition.listFromJson(o);
        switch (type) {
            case "minecraft:alternatives", "minecraft:group", "minecraft:sequence": {
                List<Entry> children = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("children")) children.add(entry(e.getAsJsonObject()));
                return (ctx, out) -> {
                    if (!LootItemCondition.allPass(conditions, ctx)) return false;
                    for (Entry child : children) {
                        boolean ran = child.expand(ctx, out);
                        if (type.equals("minecraft:alternatives") && ran) return true;
                        if (type.equals("minecraft:sequence") && !ran) return false;
                    }
                    return !type.equals("minecraft:alternatives");
                };
            }
            case "minecraft:item", "minecraft:empty", "minecraft:loot_table": {
                int weight = o.has("weight") ? o.get("weight").getAsInt() : 1;
                int quality = o.has("quality") ? o.get("quality").getAsInt() : 0;
                List<LootItemFunction> functions = LootTable.functions(o);
                Consumer2 make;
                if (type.equals("minecraft:item")) {
                    ResourceLocation id = ResourceLocation.parse(o.get("name").getAsString());
                    if (!BuiltInRegistries.ITEM.containsKey(id)) throw new JsonParseException("Unknown item " + id);
                    Item item = BuiltInRegistries.ITEM.get(id);
                    make = (out, ctx) -> out.accept(new ItemStack(item));
                } else if (type.equals("minecraft:loot_table")) {
                    ResourceLocation id = ResourceLocation.parse(o.get("value").getAsString());
                    // This reads only an id string, while vanilla's value may also be an inline
                    // table. The referenced table is rolled each time with no check against a
                    // table already being rolled in this context, unlike vanilla, which skips such
                    // a table.
                    make = (out, ctx) -> LootTables.get(id).getRandomItemsRaw(ctx, out);
                } else {
                    make = (out, ctx) -> {};
                }
                Leaf leaf = new Leaf() {
                    @Override public int weight(float luck) { return Math.max(Mth.floor(weight + quality * luck), 0); }
                    @Override public void create(Consumer<ItemStack> out, LootContext ctx) {
                        make.accept(stack -> out.accept(LootTable.apply(functions, stack, ctx)), ctx);
                    }
                };
                return (ctx, out) -> {
                    if (!LootItemCondition.allPass(conditions, ctx)) return false;
                    out.accept(leaf);
                    return true;
                };
            }
            default:
                throw new JsonParseException("Unsupported loot entry type " + type);
        }
    }

    private interface Consumer2 {
        void accept(Consumer<ItemStack> out, LootContext ctx);
    }
}
