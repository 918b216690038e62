// Stand-in for Minecraft 1.21.1's Ingredient: a list of item or tag values ({"item": id} / {"tag": id}, one or a
// list), with the items it stands for and a test on stacks. NeoForge's custom ingredient types are left out.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Only the stack's item is kept for each value, so count and components are lost; vanilla's
     * item value keeps the whole stack and hands it back from getItems.
     */
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** One value: exactly one of an item or a tag. */
    private record Value(Optional<Item> item, Optional<TagKey<Item>> tag) {
        static final Codec<Item> ITEM = ResourceLocation.CODEC.comapFlatMap(id -> BuiltInRegistries.ITEM.getOptional(id)
                .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown item: " + id)),
                item -> BuiltInRegistries.ITEM.getKey(item));
        static final Codec<Value> CODEC = RecordCodecBuilder.<Value>create(i -> i.group(
                ITEM.optionalFieldOf("item").forGetter(Value::item),
                ResourceLocation.CODEC.xmap(id -> TagKey.create(Registries.ITEM, id), TagKey::location)
                        .optionalFieldOf("tag").forGetter(Value::tag)
        ).apply(i, Value::new)).validate(v -> v.item.isPresent() != v.tag.isPresent() ? DataResult.success(v)
                : DataResult.error(() -> "An ingredient value needs exactly one of item or tag"));

        List<ItemStack> stacks() {
            if (item.isPresent()) return List.of(new ItemStack(item.get()));
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag.get())) out.add(new ItemStack(h));
            return out;
        }
    }

    public static final Codec<Ingredient> CODEC = Codec.withAlternative(Value.CODEC.listOf(),
            Value.CODEC.xmap(List::of, l -> l.get(0))).xmap(Ingredient::new, i -> i.values);

    private final List<Value> values;
    private ItemStack[] items;

    private Ingredient(List<Value> values) {
        this.values = List.copyOf(values);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        List<Value> values = new ArrayList<>();
        for (ItemLike i : items) values.add(new Value(Optional.of(i.asItem()), Optional.empty()));
        return new Ingredient(values);
    }

    public static Ingredient of(ItemStack... stacks) {
        List<Value> values = new ArrayList<>();
        for (ItemStack s : stacks) if (!s.isEmpty()) values.add(new Value(Optional.of(s.getItem()), Optional.empty()));
        return new Ingredient(values);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new Value(Optional.empty(), Optional.of(tag))));
    }

    public ItemStack[] getItems() {
        if (items == null) {
            Set<Item> seen = new LinkedHashSet<>();
            List<ItemStack> out = new ArrayList<>();
            // Keeps only the first stack of each item, in value order, unlike vanilla's
            // distinct(). ItemStack does not override equals, so vanilla's distinct() keeps
            // repeated items.
            for (Value v : values) for (ItemStack s : v.stacks()) if (seen.add(s.getItem())) out.add(s);
            items = out.toArray(new ItemStack[0]);
        }
        return items;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : getItems()) if (s.is(stack.getItem())) return true;
        return false;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
