// Stand-in for NeoForge's NeoForgeRegistries: NeoForge's own registries (fluid types, condition codecs),
// added to BuiltInRegistries.REGISTRY. Other NeoForge registries are left out.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.fluids.FluidType;
import org.jetbrains.annotations.Nullable;

public final class NeoForgeRegistries {
    private static final Map<ResourceLocation, Registry<?>> OWN = new LinkedHashMap<>();

    public static final Registry<FluidType> FLUID_TYPES = make(Keys.FLUID_TYPES);
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = make(Keys.CONDITION_CODECS);

    private NeoForgeRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        OWN.put(key.location(), registry);
        Registry root = BuiltInRegistries.REGISTRY;
        if (!root.containsKey(key.location())) Registry.register(root, key.location(), registry);
        return registry;
    }

    /** NeoForge's registry of that key, if it is one of these (stand-in helper). */
    @Nullable
    static Registry<?> byKey(ResourceLocation registryName) { return OWN.get(registryName); }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS = key("condition_codecs");

        private Keys() {}

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
