package com.vallevan.colossalquarry.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Options every side needs to agree on: which recipe set is active. */
public final class CommonConfig {
    public static final CommonConfig INSTANCE = new CommonConfig();

    public final ModConfigSpec spec;

    /** auto | vanilla | mekanism | create | create_mekanism (a forced set whose mod is missing
     *  falls back to vanilla item by item); other values are rejected. */
    public final ModConfigSpec.ConfigValue<String> recipeSet;

    /** Mods with recipe sets, in priority order: when more supported mods are installed than
     *  the active set covers, the first ones in this list win. */
    public final ModConfigSpec.ConfigValue<List<? extends String>> recipeSetPriority;

    private CommonConfig() {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Keys in this section sit under "recipes", e.g. recipes.recipeSet.
        b.push("recipes");
        // The validator accepts only the exact, case-sensitive names listed in isValidChoice, so a
        // new recipe set needs its name added there too.
        recipeSet = b.comment(
                "Which recipe set is active.",
                "auto = picked from the installed mods (neither: vanilla, Mekanism: mekanism, Create: create, both: create_mekanism).",
                "vanilla / mekanism / create / create_mekanism = force that set. A forced set whose mod is missing falls back to vanilla item by item.",
                "(The Forge jar has only the vanilla set: Mekanism and Create have no Forge 1.21.1 versions.)")
                .define("recipeSet", "auto", o -> o instanceof String s && RecipeSetChoices.isValidChoice(s));
        // The list may be empty. "create" is what a newly added entry starts as, and entries are
        // only checked to be strings, so unknown mod names pass.
        recipeSetPriority = b.comment(
                "Mods that have recipe sets, in priority order. When more supported mods are installed than a set",
                "covers, the first ones in this list win. Stage 1 supports create and mekanism.")
                .defineListAllowEmpty("recipeSetPriority", List.of("create", "mekanism"), () -> "create",
                        o -> o instanceof String);
        b.pop();

        spec = b.build();
    }

    public static final class RecipeSetChoices {
        /**
         * Never given null here: the validator checks instanceof String first, and a switch on a
         * null String would throw.
         */
        public static boolean isValidChoice(String s) {
            return switch (s) {
                case "auto", "vanilla", "mekanism", "create", "create_mekanism" -> true;
                default -> false;
            };
        }
    }
}
