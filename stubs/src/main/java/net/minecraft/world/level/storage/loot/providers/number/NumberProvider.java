// Stand-in for Minecraft 1.21.1's NumberProvider: a number rolled in a loot context. fromJson reads the vanilla
// forms: a plain number, minecraft:constant, minecraft:uniform (also the untyped {min, max}) and
// minecraft:binomial. Score and storage providers are left out.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    float getFloat(LootContext context);

    default int getInt(LootContext context) {
        return Math.round(getFloat(context));
    }

    static NumberProvider constant(float value) {
        return ctx -> value;
    }

    static NumberProvider fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return constant(json.getAsFloat());
        JsonObject o = json.getAsJsonObject();
        String type = o.has("type") ? o.get("type").getAsString() : "minecraft:uniform";
        switch (type) {
            case "minecraft:constant", "constant":
                return constant(o.get("value").getAsFloat());
            case "minecraft:uniform", "uniform": {
                NumberProvider min = fromJson(o.get("min"));
                NumberProvider max = fromJson(o.get("max"));
                return new NumberProvider() {
                    @Override public float getFloat(LootContext ctx) {
                        float lo = min.getFloat(ctx);
                        return lo + ctx.getRandom().nextFloat() * (max.getFloat(ctx) - lo);
                    }
                    @Override public int getInt(LootContext ctx) {
                        int lo = min.getInt(ctx);
                        int hi = max.getInt(ctx);
                        // When max rounds below min this returns min without drawing, where
                        // vanilla's inclusive random draw would throw on the nonpositive bound.
                        return hi <= lo ? lo : lo + ctx.getRandom().nextInt(hi - lo + 1);
                    }
                };
            }
            case "minecraft:binomial", "binomial": {
                NumberProvider n = fromJson(o.get("n"));
                NumberProvider p = fromJson(o.get("p"));
                return new NumberProvider() {
                    @Override public float getFloat(LootContext ctx) { return getInt(ctx); }
                    @Override public int getInt(LootContext ctx) {
                        int trials = n.getInt(ctx);
                        float chance = p.getFloat(ctx);
                        int hits = 0;
                        for (int i = 0; i < trials; i++) if (ctx.getRandom().nextFloat() < chance) hits++;
                        return hits;
                    }
                };
            }
            default:
                throw new JsonParseException("Unknown number provider " + type);
        }
    }
}
