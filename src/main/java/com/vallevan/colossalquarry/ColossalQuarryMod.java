/*
 * Bootstraps the mod when the loader constructs it: registers content and configs, then wires
 * listeners onto two buses. Mod-bus listeners do one-time registration (capabilities, data maps,
 * chunk loading, networking). Game-bus listeners route block changes, server ticks, right-clicks,
 * logouts and server start and stop into the rig, silo, hologram and recipe-check code. Holograms
 * and SiloFillSync each get a per-tick listener paired with a ServerStoppedEvent listener that
 * calls their clear method. Client config and client setup are registered only on the physical
 * client.
 */
package com.vallevan.colossalquarry;

import com.vallevan.colossalquarry.block.RigEvents;
import com.vallevan.colossalquarry.client.ClientSetup;
import com.vallevan.colossalquarry.command.QuarryCommands;
import com.vallevan.colossalquarry.compat.guidebook.QuarryGuidebook;
import com.vallevan.colossalquarry.config.ClientConfig;
import com.vallevan.colossalquarry.config.CommonConfig;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.dig.RigChunkLoader;
import com.vallevan.colossalquarry.gametest.GameTestFilter;
import com.vallevan.colossalquarry.gametest.TestBattery;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.platform.Network;
import com.vallevan.colossalquarry.recipe.RecipeSetCheck;
import com.vallevan.colossalquarry.silo.SiloEvents;
import com.vallevan.colossalquarry.silo.SiloFillSync;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

@Mod(ModInfo.MODID)
public class ColossalQuarryMod {

    /**
     * Runs once at mod construction; the loader supplies this mod's event bus and container, and
     * neither is kept after this constructor returns.
     */
    public ColossalQuarryMod(IEventBus modBus, ModContainer container) {
        ModContent.register(modBus);
        QuarryGuidebook.init();
        // Common and server configs are registered on both sides; in NeoForge a SERVER-type config
        // is loaded with each world rather than at startup.
        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.INSTANCE.spec);
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.INSTANCE.spec);
        // Only the physical client registers the client config, so a dedicated server never needs
        // ClientConfig's settings.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.INSTANCE.spec);
        }
        // Mod-bus listeners fire during loading, before any world exists.
        modBus.addListener(ColossalQuarryMod::onRegisterCapabilities);
        modBus.addListener(ColossalQuarryMod::onRegisterDataMaps); // quarry-upgrade and fluid-fuel data maps
        modBus.addListener(RigChunkLoader::register);
        modBus.addListener(Network::register);

        // Listeners on NeoForge.EVENT_BUS react to game events while a world is running.
        NeoForge.EVENT_BUS.addListener(RigEvents::onPlace);
        NeoForge.EVENT_BUS.addListener(QuarryCommands::register);
        NeoForge.EVENT_BUS.addListener(RigEvents::onBreak);
        // Silos are told about both neighbor notifications and entity placements at a position, so
        // a change seen through either event reaches SiloEvents.
        NeoForge.EVENT_BUS.addListener((BlockEvent.NeighborNotifyEvent e) ->
                SiloEvents.blockChanged(e.getLevel(), e.getPos()));
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) ->
                SiloEvents.blockChanged(e.getLevel(), e.getPos()));

        // Post fires after the server has finished its tick, so holograms update against that
        // tick's final state.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                Holograms.tick(e.getServer()));
        // The bus refuses listeners on the abstract BlockEvent, so holograms hear about breaks,
        // placements and neighbor notifications through one listener on each.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) ->
                Holograms.blockUpdated(e.getLevel(), e.getPos()));
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) ->
                Holograms.blockUpdated(e.getLevel(), e.getPos()));
        NeoForge.EVENT_BUS.addListener((BlockEvent.NeighborNotifyEvent e) ->
                Holograms.blockUpdated(e.getLevel(), e.getPos()));
        // A sneaking player moving a visible hologram still gets the block's use.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            // Only server players are handled, so this runs on the logical server. Vanilla skips
            // block use for a sneaking player holding an item; forcing useBlock to TRUE keeps the
            // block's interaction when sneakMoves reports a move and the player can see holograms.
            if (e.getEntity() instanceof ServerPlayer sp
                    && Holograms.sneakMoves(sp, e.getHand(), e.getLevel(), e.getPos())) {
                if (Holograms.canSee(sp)) e.setUseBlock(TriState.TRUE);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp)
                Holograms.onLogout(sp);
        });
        // Hologram state is cleared when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) ->
                Holograms.clear());
        NeoForge.EVENT_BUS.addListener(GameTestFilter::onServerStarting);

        // Silo fill syncing ticks once per server tick and is cleared when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                SiloFillSync.tick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) ->
                SiloFillSync.clear());
        // The recipe check runs once when the server has fully started.
        NeoForge.EVENT_BUS.addListener(
                (ServerStartedEvent e) ->
                        RecipeSetCheck.run(e.getServer()));
        NeoForge.EVENT_BUS.addListener(
                (OnDatapackSyncEvent e) -> {
                    // A null player means the sync is going to every player, which happens on a
                    // datapack reload, so the check reruns then but not for the per-player sync on
                    // each login.
                    if (e.getPlayer() == null)
                        RecipeSetCheck.run(e.getPlayerList().getServer());
                });

        // Client-only setup gets the mod bus so it can add its own registration listeners.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.init(modBus);
        }
    }

    /**
     * Maps block entity types to the capabilities they expose. Ports and silo ports answer per
     * side through their own methods, while the generators return the same object whatever side is
     * asked.
     */
    private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModContent.PORT_BE.get(),
                (given, side) -> given.itemHandler(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModContent.PORT_BE.get(),
                (given, side) -> given.energyStorage(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModContent.PORT_BE.get(),
                (given, side) -> given.fluidHandler(side));

        // Generators expose their energy and their fuel slot on every side.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModContent.COAL_GENERATOR_BE.get(),
                (be, side) -> be.energyView);
        // Inserts through this handler go through its isItemValid override, so only item fuel that
        // holds no fluid fuel is accepted.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModContent.COAL_GENERATOR_BE.get(),
                (be, side) -> be.fuel());

        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModContent.HEAVY_GENERATOR_BE.get(),
                (be, side) -> be.energyView);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModContent.HEAVY_GENERATOR_BE.get(),
                (be, side) -> be.fuel());

        // Lava generators expose their energy plus a fill view of the fluid tank.
        for (var type : List.of(ModContent.LAVA_GENERATOR_BE.get(), ModContent.HEAVY_LAVA_GENERATOR_BE.get())) {
            // Both lava generator types share the same pair of registrations.
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, (be, side) -> be.energyView);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type, (be, side) -> be.fillView());
        }

        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModContent.SILO_PORT_BE.get(),
                (given, side) -> given.itemHandler(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModContent.SILO_PORT_BE.get(),
                (given, side) -> given.fluidHandler(side));

        // Test fixtures only when GameTests are enabled.
        if (GameTestHooks.isGametestEnabled()) {
            TestBattery.register(event);
        }
    }

    /**
     * The two data map types must be registered here before datapacks can supply entries for them.
     */
    private static void onRegisterDataMaps(RegisterDataMapTypesEvent event) {
        event.register(ModContent.QUARRY_UPGRADE);
        event.register(ModContent.FLUID_FUEL);
    }
}
