// Stand-in for NeoForge's RegisterDataMapTypesEvent: mod-bus event where data map types are registered;
// getDataMapTypes() gives them to the loader (stand-in helper).
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public RegisterDataMapTypesEvent() {}

    public <T, R> void register(DataMapType<R, T> type) {
        for (DataMapType<?, ?> t : types) {
            if (t.registryKey().equals(type.registryKey()) && t.id().equals(type.id())) {
                throw new IllegalArgumentException("Tried to register data map type with ID " + type.id() + " to registry "
                        + type.registryKey().location() + " twice");
            }
        }
        types.add(type);
    }

    public List<DataMapType<?, ?>> getDataMapTypes() { return Collections.unmodifiableList(types); }
}
