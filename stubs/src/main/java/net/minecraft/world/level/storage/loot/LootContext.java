// Stand-in for Minecraft 1.21.1's LootContext: one roll of loot — the parameters, the level, its random source and
// the luck. Random sequences and the visited-table guard are left out (nested tables are followed as they come).
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jetbrains.annotations.Nullable;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return params.getParamOrNull(param);
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public static class Builder {
        private final LootParams params;
        public Builder(LootParams params) {
            this.params = params;
        }

        public LootContext create(Optional<ResourceLocation> sequence) {
            return new LootContext(params, params.getLevel().getRandom());
        }
    }
}
