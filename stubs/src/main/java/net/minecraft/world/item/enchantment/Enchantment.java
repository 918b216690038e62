// Stand-in for Minecraft 1.21.1's Enchantment (a data-driven registry entry, read from
// data/<ns>/enchantment/<id>.json by DIRECT_CODEC): keeps the description, the maximum level and the
// minecraft:block_experience value effects (set/add/multiply with constant values). Supported items, costs,
// slots, the exclusive set and every other effect component are left out; what Fortune and Silk Touch do to
// drops is written in the loot tables (apply_bonus, match_tool), as in vanilla.
package net.minecraft.world.item.enchantment;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record Enchantment(Component description, int maxLevel, List<ValueEffect> blockExperience) {
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("description").forGetter(Enchantment::description),
            Codec.intRange(1, 255).fieldOf("max_level").forGetter(Enchantment::maxLevel),
            ValueEffect.CODEC.fieldOf("effect").codec().listOf().optionalFieldOf("minecraft:block_experience", List.of())
                    .codec().optionalFieldOf("effects", List.of()).forGetter(Enchantment::blockExperience)
    ).apply(i, Enchantment::new));

    /** Runs this enchantment's block_experience effects, at the given level, over the experience of a mined block. */
    float modifyBlockExperience(int level, float value) {
        for (ValueEffect effect : blockExperience) value = effect.apply(value);
        return value;
    }

    /** One value effect: minecraft:set, minecraft:add or minecraft:multiply by a constant. */
    public record ValueEffect(String type, float value) {
        public static final Codec<ValueEffect> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(ValueEffect::type),
                Codec.FLOAT.fieldOf("value").forGetter(ValueEffect::value)
        ).apply(i, ValueEffect::new));

        float apply(float in) {
            return switch (type) {
                case "minecraft:set" -> value;
                case "minecraft:add" -> in + value;
                case "minecraft:multiply" -> in * value;
                default -> in;
            };
        }
    }
}
