// Stand-in for Minecraft 1.21.1's RegistrationInfo: how an entry came to be registered (kept as a marker).
package net.minecraft.core;

public record RegistrationInfo(java.util.Optional<String> knownPackInfo, Object lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(java.util.Optional.empty(), "stable");
}
