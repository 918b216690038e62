/*
 * Matches stacks whose item is in a holder set and whose data components satisfy a predicate, and
 * in strict mode the stack's component patch must also equal the predicate's patch exactly. The
 * constructor builds one display stack per item with the predicate's components applied, while
 * test does the real check. CODEC reads the JSON form with strict defaulting to false, and
 * SERIALIZER writes and reads items, predicate and strict in that fixed order.
 */
package com.vallevan.colossalquarry.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.ingredients.AbstractIngredient;
import net.minecraftforge.common.crafting.ingredients.IIngredientSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * An ingredient matching specific items that also hold the given data
 * components on their stack.
 *
 * {@code strict} additionally requires the stack's component patch to equal
 * the given components exactly.
 */
public final class ComponentsIngredient extends AbstractIngredient {

    private final HolderSet<Item> items;
    private final DataComponentPredicate components;
    private final boolean strict;

    private ComponentsIngredient(HolderSet<Item> items, DataComponentPredicate components, boolean strict) {
        // For example, items [a, b] with a predicate requiring a custom name give two display
        // stacks, each carrying that name.
        super(items.stream().map(item -> {
            ItemStack stack = new ItemStack(item);
            stack.applyComponents(components.asPatch());
            return new ItemValue(stack);
        }));
        this.items = items;
        this.components = components;
        this.strict = strict;
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        // A null stack never matches.
        if (input == null || !items.contains(input.getItemHolder()) || !components.test(input)) {
            return false;
        }
        // With a predicate requiring only a custom name, a named and damaged stack passes when not
        // strict. It fails when strict, because its patch also holds the damage entry.
        return !strict || input.getComponentsPatch().equals(components.asPatch());
    }

    @Override
    public boolean isSimple() {
        // Matching depends on the stack's components, not just its item.
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> serializer() {
        return SERIALIZER;
    }

    public static final MapCodec<ComponentsIngredient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.ITEM).fieldOf("items").forGetter(x -> x.items),
            DataComponentPredicate.CODEC.fieldOf("components").forGetter(x -> x.components),
            Codec.BOOL.optionalFieldOf("strict", false).forGetter(x -> x.strict)
    ).apply(i, ComponentsIngredient::new));

    public static final IIngredientSerializer<ComponentsIngredient> SERIALIZER = new IIngredientSerializer<>() {
        @Override
        public MapCodec<? extends ComponentsIngredient> codec() {
            return CODEC;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buf, ComponentsIngredient value) {
            // Writes each holder individually. read must consume the fields in this same order.
            buf.writeCollection(value.items.stream().toList(), (b, item) -> Item.STREAM_CODEC.encode(buf, item));
            DataComponentPredicate.STREAM_CODEC.encode(buf, value.components);
            buf.writeBoolean(value.strict);
        }

        @Override
        public ComponentsIngredient read(RegistryFriendlyByteBuf buf) {
            List<Holder<Item>> items = buf.readList(b -> Item.STREAM_CODEC.decode(buf));
            DataComponentPredicate components = DataComponentPredicate.STREAM_CODEC.decode(buf);
            // Items arrive as a direct holder list, so a tag-based set from JSON becomes a fixed
            // list after a network round trip.
            return new ComponentsIngredient(HolderSet.direct(items), components, buf.readBoolean());
        }
    };
}
