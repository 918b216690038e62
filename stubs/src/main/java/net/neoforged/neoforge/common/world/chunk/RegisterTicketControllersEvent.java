// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event where chunk ticket controllers
// are registered; getControllers() hands them to the loader (stand-in helper).
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public RegisterTicketControllersEvent() {}

    public void register(TicketController controller) {
        for (TicketController c : controllers) {
            if (c.id().equals(controller.id())) throw new IllegalArgumentException("Tried to register controller with ID " + controller.id() + " twice");
        }
        controllers.add(controller);
    }

    public List<TicketController> getControllers() { return Collections.unmodifiableList(controllers); }
}
