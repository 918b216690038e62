package com.vallevan.colossalquarry.recipe;

import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.ModContent;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Warns at startup when one of the active recipe set's recipes did not load — which happens
 * when an item or tag it needs is missing.
 */
public final class RecipeSetCheck {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The recipes checked under the active set's path. */
    public static final List<String> GATE_ITEMS = List.of(
            "quarry_casing", "quarry_controller", "blank_module",
            "speed_upgrade_2", "speed_upgrade_3",
            "efficiency_upgrade_2", "efficiency_upgrade_3",
            "size_upgrade_2", "size_upgrade_3",
            "silo_casing", "quarry_conveyor", "extra_drills_upgrade");

    private RecipeSetCheck() {}

    public static void run(MinecraftServer server) {
        RecipeSet set = RecipeSet.active();
        LOGGER.info("Colossal Quarry: active recipe set is {}", set.displayName);
        // Vanilla recipes are not conditional, so there is nothing to check.
        if (set == RecipeSet.VANILLA) return; // vanilla recipes need no conditional mods
        RecipeManager recipes = server.getRecipeManager();
        for (String item : GATE_ITEMS) {
            // Only logs a warning. Whether another recipe takes over is decided by the recipe
            // data, not here.
            if (recipes.byKey(ModContent.id(set.id + "/" + item)).isEmpty()) {
                LOGGER.warn("Colossal Quarry: the {} recipe for {} is not available (an item "
                        + "or tag it needs is missing); using the vanilla recipe instead",
                        set.displayName, item);
            }
        }
    }
}
