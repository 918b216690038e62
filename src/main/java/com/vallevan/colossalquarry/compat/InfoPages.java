/*
 * Builds the mod's recipe-viewer information pages and hands each one to a caller-supplied
 * callback as an item stack plus its lines of text. The EMI plugin turns each page into an info
 * recipe whose id comes from the item's registry path. Block pages list fixed translation keys,
 * several of them ending with a line that names the active recipe set. Each upgrade module's page
 * is its own item description followed by a shared upgrades line. No item is passed more than once
 * per forEach call, which keeps those ids distinct.
 */
package com.vallevan.colossalquarry.compat;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.item.UpgradeItem;
import com.vallevan.colossalquarry.recipe.RecipeSet;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The mod's information pages, shared by the recipe-viewer plugins. Each
 * {@code jei.colossalquarry.*} key is one finished, translatable string, so
 * translators never reassemble prose out of fragments.
 */
public final class InfoPages {
    /**
     * Static-only holder; never instantiated.
     */
    private InfoPages() {
    }

    /** Feeds every information page to the given callback. */
    public static void forEach(BiConsumer<ItemStack, List<Component>> page) {
        // Resolved on every forEach call from whichever recipe set is active at that moment, then
        // reused as the last line of the controller, casing, silo terminal, silo casing and blank
        // module pages.
        Component set = Component.translatable("jei.colossalquarry.recipe_set",
                RecipeSet.active().displayName);

        // Lines are given in display order: the controller page opens with the same rig line as
        // the casing page, then adds controller, hologram and recheck lines before the recipe-set
        // line.
        page.accept(stack(ModContent.QUARRY_CONTROLLER_ITEM), List.of(
                Component.translatable("jei.colossalquarry.rig"),
                Component.translatable("jei.colossalquarry.controller"),
                Component.translatable("jei.colossalquarry.hologram"),
                Component.translatable("jei.colossalquarry.recheck"),
                set));
        page.accept(stack(ModContent.QUARRY_CASING_ITEM), List.of(
                Component.translatable("jei.colossalquarry.rig"),
                set));
        // Ports, generators and the conveyor each get a single-line page with no recipe-set line.
        page.accept(stack(ModContent.ENERGY_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.energy_port")));
        page.accept(stack(ModContent.ITEM_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.item_port")));
        page.accept(stack(ModContent.REDSTONE_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.redstone_port")));
        page.accept(stack(ModContent.COAL_GENERATOR_ITEM), List.of(
                Component.translatable("jei.colossalquarry.coal_generator")));
        page.accept(stack(ModContent.LAVA_GENERATOR_ITEM), List.of(
                Component.translatable("jei.colossalquarry.lava_generator")));
        page.accept(stack(ModContent.HEAVY_GENERATOR_ITEM), List.of(
                Component.translatable("jei.colossalquarry.heavy_generator")));
        page.accept(stack(ModContent.HEAVY_LAVA_GENERATOR_ITEM), List.of(
                Component.translatable("jei.colossalquarry.heavy_lava_generator")));
        page.accept(stack(ModContent.FLUID_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.fluid_port")));
        page.accept(stack(ModContent.QUARRY_CONVEYOR_ITEM), List.of(
                Component.translatable("jei.colossalquarry.quarry_conveyor")));
        // The silo terminal and silo casing share the silo line, just as the controller and casing
        // share the rig line.
        page.accept(stack(ModContent.SILO_TERMINAL_ITEM), List.of(
                Component.translatable("jei.colossalquarry.silo"),
                Component.translatable("jei.colossalquarry.silo_terminal"),
                set));
        page.accept(stack(ModContent.SILO_CASING_ITEM), List.of(
                Component.translatable("jei.colossalquarry.silo"),
                set));
        page.accept(stack(ModContent.SILO_GLASS_ITEM), List.of(
                Component.translatable("jei.colossalquarry.silo_glass")));
        page.accept(stack(ModContent.SILO_ITEM_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.silo_item_port")));
        page.accept(stack(ModContent.SILO_FLUID_PORT_ITEM), List.of(
                Component.translatable("jei.colossalquarry.silo_fluid_port")));
        // The blank module page ends with the same upgrades line that closes every upgrade page in
        // the loop below.
        page.accept(stack(ModContent.BLANK_MODULE), List.of(
                Component.translatable("jei.colossalquarry.blank_module"),
                Component.translatable("jei.colossalquarry.upgrades"),
                set));

        // Every upgrade module gets a page describing itself.
        for (Supplier<? extends net.minecraft.world.item.Item> up : java.util.List.of(
                ModContent.SPEED_UPGRADE_1, ModContent.SPEED_UPGRADE_2, ModContent.SPEED_UPGRADE_3,
                ModContent.EFFICIENCY_UPGRADE_1, ModContent.EFFICIENCY_UPGRADE_2, ModContent.EFFICIENCY_UPGRADE_3,
                ModContent.FORTUNE_UPGRADE_1, ModContent.FORTUNE_UPGRADE_2, ModContent.FORTUNE_UPGRADE_3,
                ModContent.SILK_TOUCH_UPGRADE, ModContent.SIZE_UPGRADE_1, ModContent.SIZE_UPGRADE_2,
                ModContent.SIZE_UPGRADE_3, ModContent.ORE_SIEVE_UPGRADE, ModContent.VOID_UPGRADE,
                ModContent.PUMP_UPGRADE, ModContent.FILL_BACK_UPGRADE,
                ModContent.XP_COLLECTOR_UPGRADE, ModContent.EXTRA_DRILLS_UPGRADE)) {
            // A fresh stack for each module, so describe sees only that item.
            ItemStack stack = stack(up);
            // The list must be mutable because describe appends into it; a List.of list would
            // reject the additions.
            java.util.List<Component> lines = new java.util.ArrayList<>();
            UpgradeItem.describe(stack, lines);
            // Added after describe so that the shared upgrades line always comes last.
            lines.add(Component.translatable("jei.colossalquarry.upgrades"));
            page.accept(stack, lines);
        }
    }

    /**
     * Resolves the supplier at call time and wraps the item in a one-count stack.
     */
    private static ItemStack stack(Supplier<? extends net.minecraft.world.item.Item> item) {
        return new ItemStack(item.get());
    }
}
