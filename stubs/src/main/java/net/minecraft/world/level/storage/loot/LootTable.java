// Stand-in for Minecraft 1.21.1's LootTable: pools and table-wide functions, read from the vanilla JSON format
// (fromJson); getRandomItems rolls it in a fresh context and splits stacks over their maximum size. Empty stacks
// are dropped from the result. The table type's parameter check and random sequences are left out.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), List.of());

    private final List<LootPool> pools;
    private final List<LootItemFunction> functions;

    private LootTable(List<LootPool> pools, List<LootItemFunction> functions) {
        this.pools = pools;
        this.functions = functions;
    }

    public static LootTable fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        List<LootPool> pools = new ArrayList<>();
        if (o.has("pools")) for (JsonElement e : o.getAsJsonArray("pools")) pools.add(LootPool.fromJson(e.getAsJsonObject()));
        return new LootTable(pools, functions(o));
    }

    static List<LootItemFunction> functions(JsonObject owner) {
        List<LootItemFunction> out = new ArrayList<>();
        if (owner.has("functions")) for (JsonElement e : owner.getAsJsonArray("functions")) out.add(LootItemFunction.fromJson(e.getAsJsonObject()));
        return out;
    }

    static ItemStack apply(List<LootItemFunction> functions, ItemStack stack, LootContext ctx) {
        for (LootItemFunction f : functions) stack = f.apply(stack, ctx);
        return stack;
    }

    /** Rolls every pool, unsplit (a nested loot_table entry feeds its caller this way). */
    void getRandomItemsRaw(LootContext ctx, Consumer<ItemStack> out) {
        Consumer<ItemStack> decorated = stack -> out.accept(apply(functions, stack, ctx));
        for (LootPool pool : pools) pool.addRandomItems(decorated, ctx);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> out) {
        getRandomItemsRaw(new LootContext.Builder(params).create(java.util.Optional.empty()), stack -> {
            if (stack.isEmpty()) return;
            int max = stack.getMaxStackSize();
            while (stack.getCount() > max) out.accept(stack.split(max));
            out.accept(stack);
        });
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItems(params, out::add);
        return out;
    }
}
