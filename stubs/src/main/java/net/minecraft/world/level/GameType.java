// Stand-in for Minecraft 1.21.1's GameType: the four game modes with their ids, names and display names.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Component getLongDisplayName() {
        return Component.translatable("gameMode." + name);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
