// Stand-in for Minecraft 1.21.1's DamageSource: a damage type with its direct and causing entities. Nothing
// reads it yet; tags, positions and scaling are left out.
//
// Constructors: DamageSource(Holder<DamageType>) and DamageSource(Holder<DamageType>, Entity direct, Entity causing).
package net.minecraft.world.damagesource;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final @Nullable Entity directEntity;
    private final @Nullable Entity causingEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }
}
