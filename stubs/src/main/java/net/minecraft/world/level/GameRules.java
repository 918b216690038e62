// Stand-in for Minecraft 1.21.1's GameRules: a server's game rules by key. Only the two boolean rules the stand-in's
// gamerule command sets, both true by default: doDaylightCycle runs the day clock (ServerLevel.tick);
// doWeatherCycle is kept, but the stand-in has no weather to cycle. The other rules, the other value types,
// categories and sending the rules to clients are left out.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<String, Key<BooleanValue>> GAME_RULE_TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle");
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle");

    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    public GameRules() {
        for (Key<BooleanValue> key : GAME_RULE_TYPES.values()) rules.put(key, new BooleanValue(true));
    }

    private static Key<BooleanValue> register(String id) {
        Key<BooleanValue> key = new Key<>(id);
        GAME_RULE_TYPES.put(id, key);
        return key;
    }

    /** Stand-in for visitGameRuleTypes: every rule's key, in order. */
    public static Collection<Key<BooleanValue>> keys() {
        return GAME_RULE_TYPES.values();
    }

    public BooleanValue getRule(Key<BooleanValue> key) {
        return rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        public int getCommandResult() {
            return value ? 1 : 0;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }
}
