package com.vallevan.colossalquarry.platform;

import com.vallevan.colossalquarry.client.HologramView;
import com.vallevan.colossalquarry.client.SiloTerminalScreen;
import com.vallevan.colossalquarry.hologram.HologramPrefs;
import com.vallevan.colossalquarry.hologram.HologramSync;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.menu.SiloTerminalMenu;
import com.vallevan.colossalquarry.silo.SiloAction;
import com.vallevan.colossalquarry.silo.SiloSync;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the mod's packets. */
public final class Network {

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a peer without these payloads still connect, so every server-to-client
        // send must first check that the player has the channel (see Platform.canReceiveHologram).
        PayloadRegistrar r = event.registrar("1").optional();

        // Hologram: server -> client.
        r.playToClient(HologramSync.TYPE, HologramSync.STREAM_CODEC,
                (msg, ctx) -> HologramView.receive(msg));

        // Client's "show hologram on place" preference -> server.
        r.playToServer(HologramPrefs.TYPE, HologramPrefs.STREAM_CODEC,
                (msg, ctx) -> {
                    // Any other sender type is ignored, so the preference is only ever stored for
                    // a real server player.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Holograms.setShowOnPlace(sp, msg.showOnPlace());
                    }
                });

        // Silo Terminal: server -> client snapshot (drives the screen).
        r.playToClient(SiloSync.TYPE, SiloSync.STREAM_CODEC,
                (msg, ctx) -> SiloTerminalScreen.receive(msg));

        // Silo Terminal: client -> server action. Only acted on when the player's open menu
        // is the terminal the action names.
        r.playToServer(SiloAction.TYPE, SiloAction.STREAM_CODEC,
                (msg, ctx) -> {
                    // The id check drops an action aimed at a terminal the player has since closed
                    // or swapped for another menu. Without it, a stale action would reach whatever
                    // terminal is open now.
                    if (ctx.player() instanceof ServerPlayer sp
                            && sp.containerMenu instanceof SiloTerminalMenu terminal
                            && terminal.containerId == msg.containerId()) {
                        terminal.handle(sp, msg);
                    }
                });
    }
}
