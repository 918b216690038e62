// Stand-in for Minecraft 1.21.1's EntityType: the kinds of entity the stand-in has (item, experience orb,
// player) with their translation key and box size. Spawning by type and the registry are left out.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("experience_orb", 0.5F, 0.5F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F);

    private final String descriptionId;
    private final float width;
    private final float height;

    private EntityType(String path, float width, float height) {
        this.descriptionId = "entity.minecraft." + path;
        this.width = width;
        this.height = height;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
