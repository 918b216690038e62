// Stand-in for Minecraft 1.21.1's Item, with the NeoForge IItemExtension hooks the mod overrides (getBurnTime,
// canBeHurtBy, getEntityLifespan, canFitInsideContainerItems(ItemStack)) written directly on the class.
// Properties keep max stack size, durability, fire resistance, the crafting remainder and extra default components.
// Fuel values come from a small built-in table (the vanilla fuels the mod names) instead of NeoForge's data map.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    /** Burn ticks of the vanilla fuels, filled by Items. */
    static final Map<Item, Integer> FUELS = new HashMap<>();

    private final int maxStackSize;
    private final boolean fireResistant;
    @Nullable
    private final Item craftingRemainingItem;
    private final Map<DataComponentType<?>, Object> defaultComponents;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        // Durability only caps stacking here, and a later stacksTo above 1 is silently overridden.
        // Vanilla stores durability as MAX_DAMAGE and DAMAGE components, and it throws when an
        // item has durability and a stack size above 1.
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.defaultComponents = Map.copyOf(properties.components);
    }

    public static int getId(Item item) {
        return item == null ? 0 : BuiltInRegistries.ITEM.getId(item);
    }

    public static Item byId(int id) {
        return BuiltInRegistries.ITEM.byId(id);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** A default component set through Properties.component, or null. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getDefaultComponent(DataComponentType<? extends T> type) {
        // Only components passed to Properties.component are found. Stack size and fire resistance
        // sit in fields, so a lookup for those types gives null here, while vanilla keeps them in
        // the same default map as its standard components such as rarity and lore.
        return (T) defaultComponents.get(type);
    }

    public boolean hasDefaultComponent(DataComponentType<?> type) {
        return defaultComponents.containsKey(type);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Nullable
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    // ---- names and tooltips ----

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            // For an unregistered item this stub's id is item.unregistered, which is not the name
            // vanilla builds for that case.
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) {
        return java.util.Optional.empty();
    }

    // ---- use ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This always passes, whereas vanilla's base use starts eating when the stack has a food
        // component.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Vanilla asks the item's Tool component; a plain item is no right tool (PickaxeItem is one for its blocks). */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    // ---- vanilla and NeoForge (IItemExtension) hooks ----

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public boolean canFitInsideContainerItems(ItemStack stack) {
        return canFitInsideContainerItems();
    }

    public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
        return FUELS.getOrDefault(this, 0);
    }

    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        // This is true even for a fire-resistant item, while vanilla keeps fire-resistant items
        // from being hurt by fire damage.
        return true;
    }

    public int getEntityLifespan(ItemStack stack, Level level) {
        return 6000;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** What a tooltip may consult: the registries (null when there is no level). */
    public interface TooltipContext {
        @Nullable
        HolderLookup.Provider registries();
    }

    public static class Properties {
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        boolean fireResistant;
        @Nullable
        Item craftingRemainingItem;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            craftingRemainingItem = item;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
