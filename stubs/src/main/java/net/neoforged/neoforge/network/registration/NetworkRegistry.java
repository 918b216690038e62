// Stand-in for NeoForge's NetworkRegistry: looks up the payloads registered through PayloadRegistrar and hands a
// received payload to its handler. Crossing sides, the payload is written with its stream codec and read back,
// as the wire would do. Negotiation, configuration payloads and vanilla-connection fallbacks are left out.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("NetworkRegistry");

    private NetworkRegistry() {}

    /** Whether a payload with this id may travel to the client (toClient) or to the server. */
    public static boolean hasChannel(ResourceLocation id, boolean toClient) {
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.registrations().get(id);
        return r != null && (toClient ? r.toClient() : r.toServer());
    }

    /** Encodes the payload, decodes it again and runs the handler of its registration for that direction. */
    public static void handle(CustomPacketPayload payload, boolean toClient, RegistryAccess access, IPayloadContext context) {
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.registrations().get(payload.type().id());
        if (r == null || !(toClient ? r.toClient() : r.toServer())) {
            LOGGER.warn("Dropped payload {}: not registered to the {}", payload.type().id(), toClient ? "client" : "server");
            return;
        }
        dispatch(r, payload, access, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void dispatch(PayloadRegistrar.Registration<T> r,
            CustomPacketPayload payload, RegistryAccess access, IPayloadContext context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access, ConnectionType.NEOFORGE);
        try {
            r.codec().encode(buf, (T) payload);
            T read = r.codec().decode(buf);
            r.handler().handle(read, context);
        } finally {
            buf.release();
        }
    }
}
