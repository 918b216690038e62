// Stand-in for NeoForge's FluidType: the shared properties of a fluid (name, density, temperature,
// viscosity, light). Sounds, rendering, bucket and interaction hooks are left out.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    /**
     * Light, density, temperature and viscosity are stored but have no getters here, unlike
     * NeoForge's FluidType.
     */
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getDescription(FluidStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public String getDescriptionId() { return descriptionId; }

    public String getDescriptionId(FluidStack stack) { return getDescriptionId(); }

    @Override
    public String toString() { return "FluidType[" + descriptionId + "]"; }

    public static final class Properties {
        /**
         * Unset, the id stays this fixed string here; NeoForge derives it from the type's registry
         * name.
         */
        private String descriptionId = "fluid_type.unnamed";
        private int lightLevel = 0;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String descriptionId) { this.descriptionId = descriptionId; return this; }

        public Properties lightLevel(int lightLevel) { this.lightLevel = lightLevel; return this; }

        public Properties density(int density) { this.density = density; return this; }

        public Properties temperature(int temperature) { this.temperature = temperature; return this; }

        public Properties viscosity(int viscosity) { this.viscosity = viscosity; return this; }
    }
}
