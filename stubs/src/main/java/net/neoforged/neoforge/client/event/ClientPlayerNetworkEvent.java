// Stand-in for NeoForge 21.1's ClientPlayerNetworkEvent: game-bus events as the client's player
// joins (LoggingIn) and leaves (LoggingOut) a server. The player, game mode and connection the
// real events carry are left out (the mod reads none of them).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
