/*
 * Builds a client-side config spec holding one boolean, hologram_on_place (default true), inside a
 * singleton whose constructor creates that handle before calling build(), so both exist once
 * INSTANCE is initialised.
 */
package com.vallevan.colossalquarry.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side preferences. */
public final class ClientConfig {
    public static final ClientConfig INSTANCE = new ClientConfig();

    public final ModConfigSpec spec;

    public final ModConfigSpec.BooleanValue hologramOnPlace;

    private ClientConfig() {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        hologramOnPlace = b.comment(
                "Show the build hologram (ghost blocks where every rig part goes) as soon as you place a Quarry Controller.",
                "Off: right-click an unformed Controller with an empty hand to show it.")
                .define("hologram_on_place", true);
        spec = b.build();
    }
}
