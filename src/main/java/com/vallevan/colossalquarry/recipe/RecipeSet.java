package com.vallevan.colossalquarry.recipe;

import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.config.CommonConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Which set of quarry recipes is active: vanilla, +Mekanism, +Create, or Create + Mekanism.
 *
 * <p>The active set is keyed off which addon mods are actually installed
 * ({@link ModList}), or forced with the {@code recipeSet} common config. Recipes are
 * conditional data loaded by {@link RecipeSetCondition}.
 */
public enum RecipeSet {
    VANILLA("vanilla", "Vanilla"),
    MEKANISM("mekanism", "Mekanism"),
    CREATE("create", "Create"),
    CREATE_MEKANISM("create_mekanism", "Create + Mekanism");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Starts as null, so the first call always logs.
     */
    private static RecipeSet lastLogged;

    /** The registry id — also the recipe condition's {@code set} field and the recipe path prefix. */
    public final String id;
    /** The name shown in the log. */
    public final String displayName;

    RecipeSet(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** Whether this set uses Create. */
    public boolean usesCreate() {
        return this == CREATE || this == CREATE_MEKANISM;
    }

    /** The set with this id, or null for "auto" / unknown. */
    public static RecipeSet byId(String id) {
        for (RecipeSet set : values()) {
            if (set.id.equals(id)) return set;
        }
        return null;
    }

    /** The active recipe set: the forced config value, else detected from installed mods. */
    public static RecipeSet active() {
        // Before the config is loaded, the set is detected as if "auto" were configured.
        String forced = CommonConfig.INSTANCE.spec.isLoaded()
                ? CommonConfig.INSTANCE.recipeSet.get() : "auto";
        // "auto" and any unrecognised value give null here, which falls back to mod detection.
        RecipeSet forcedSet = byId(forced);
        RecipeSet active = forcedSet != null ? forcedSet : fromMods();
        // Only log when the active set changes — it is queried per recipe condition.
        if (active != lastLogged) {
            lastLogged = active;
            LOGGER.info("Colossal Quarry recipes: {}{}", active.displayName,
                    forcedSet != null ? " (forced in config)" : "");
        }
        return active;
    }

    /**
     * The set matching the installed addon mods, considering only the mods listed in
     * {@code recipeSetPriority} (Create and Mekanism by default).
     */
    private static RecipeSet fromMods() {
        List<String> present = new ArrayList<>();
        List<? extends String> priority = CommonConfig.INSTANCE.spec.isLoaded()
                ? CommonConfig.INSTANCE.recipeSetPriority.get()
                : List.of("create", "mekanism");
        for (String mod : priority) {
            // Only "create" and "mekanism" count, and only when actually loaded. Other entries are
            // ignored and duplicates are added once. A null ModList, as seen early in startup,
            // detects nothing.
            if ((mod.equals("create") || mod.equals("mekanism"))
                    && ModList.get() != null && ModList.get().isLoaded(mod)
                    && !present.contains(mod)) {
                present.add(mod);
            }
        }
        boolean create = present.contains("create");
        boolean mekanism = present.contains("mekanism");
        // List order does not matter, only membership. For example, a priority of ["mekanism"]
        // with both mods installed gives MEKANISM, because Create is never looked at.
        if (create && mekanism) return CREATE_MEKANISM;
        if (create) return CREATE;
        if (mekanism) return MEKANISM;
        return VANILLA;
    }
}
