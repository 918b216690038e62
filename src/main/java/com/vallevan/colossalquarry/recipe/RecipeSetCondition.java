/*
 * Decodes a recipe condition's "set" string and lets the recipe load only when it names the active
 * quarry recipe set.
 */
package com.vallevan.colossalquarry.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.neoforged.neoforge.common.conditions.ICondition;

/** The data condition for the four quarry recipe sets (see {@link RecipeSet}). */
public record RecipeSetCondition(String set) implements ICondition {

    public static final MapCodec<RecipeSetCondition> CODEC = Codec.STRING.fieldOf("set")
            .xmap(RecipeSetCondition::new, RecipeSetCondition::set);

    @Override
    public boolean test(IContext context) {
        // An id matching no set, such as "auto", never passes.
        return RecipeSet.active().id.equals(set);
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
