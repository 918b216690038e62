// Stand-in for NeoForge's IConfigSpec: a config's schema. Only emptiness is asked for.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
}
