// Stand-in for NeoForge's ModLoader: posts a mod-bus event to every loaded mod's bus, in load order (the
// parallel dispatch and loading stages of the real one are left out).
package net.neoforged.fml;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class ModLoader {
    private ModLoader() {}

    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        ModList.get().forEachModContainer((id, container) -> container.getEventBus().post(event));
        return event;
    }
}
