// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their stream codec, direction
// and handler. Registrations are collected in a static table (registrations(), stand-in helper) that a
// launcher's transport uses to encode, decode and dispatch payloads. Configuration-phase payloads and
// thread options are left out.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload (stand-in helper). */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version, boolean optional) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, reader, handler, true, false, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, reader, handler, false, true, version, optional));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        synchronized (REGISTRATIONS) {
            ResourceLocation id = registration.type().id();
            if (REGISTRATIONS.containsKey(id)) throw new IllegalStateException("Payload " + id + " is already registered");
            REGISTRATIONS.put(id, registration);
        }
        return this;
    }

    /** Every payload registered so far, by id (stand-in helper). */
    public static Map<ResourceLocation, Registration<?>> registrations() {
        synchronized (REGISTRATIONS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(REGISTRATIONS));
        }
    }
}
