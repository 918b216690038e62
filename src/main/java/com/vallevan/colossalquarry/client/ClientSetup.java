/*
 * Wires up the mod's client side. Registration handlers for screens, block-entity renderers, extra
 * frame models and config reloads go on the mod bus passed to init. Tick, level-render,
 * login/logout and right-click handlers go on the NeoForge game bus. Each tick advances gantry
 * animations and the hologram view. The level-render handler grabs the frustum after solid blocks
 * and draws holograms after the level. The hologram preference is sent at login and on
 * client-config reload, but only when serverHasHolograms finds the HologramPrefs channel on the
 * current connection.
 */
package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.client.gantry.FrameModels;
import com.vallevan.colossalquarry.client.gantry.GantryAnim;
import com.vallevan.colossalquarry.client.gantry.GantryShowcase;
import com.vallevan.colossalquarry.compat.guidebook.QuarryGuidebookClient;
import com.vallevan.colossalquarry.config.ClientConfig;
import com.vallevan.colossalquarry.hologram.HologramPrefs;
import com.vallevan.colossalquarry.hologram.Holograms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@SuppressWarnings({"removal", "deprecation"})
public final class ClientSetup {

	private ClientSetup() {
	}

	// Each addListener call here adds one more handler, so calling init a second time would make
	// every handler run twice.
	public static void init(IEventBus modBus) {
		modBus.addListener(ClientSetup::onRegisterScreens);
		modBus.addListener(ClientSetup::onRegisterRenderers);
		modBus.addListener(ClientSetup::onConfigReloaded);

		modBus.addListener(FrameModels::onRegisterAdditional);
		modBus.addListener(FrameModels::onModifyBakingResult);
		modBus.addListener(FrameModels::onBakingCompleted);

		// Advances every tracked gantry animation once per client tick; the logging-out handler
		// below clears the same state.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> GantryAnim.tickAll());

		// The showcase is only registered outside production environments.
		if (!FMLEnvironment.production) {
			NeoForge.EVENT_BUS.addListener(GantryShowcase::register);
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> GantryShowcase.tick());
		}
		NeoForge.EVENT_BUS.addListener(ClientSetup::onRenderLevel);
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> HologramView.tick());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> sendHologramPrefs());
		// Resetting the hologram view and clearing gantry animations on logout keeps one server's
		// client state from carrying over into the next session.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			HologramView.reset();
			GantryAnim.clear();
		});

		// Sneak-clicks that move a hologram are forced through to the block.
		NeoForge.EVENT_BUS.addListener(ClientSetup::onPlaceShiftUse);

		QuarryGuidebookClient.init();
	}

	private static void onRegisterScreens(RegisterMenuScreensEvent event) {
		event.register(ModContent.CONTROLLER_MENU.get(),
				(menu, inventory, title) -> new ControllerScreen(menu, inventory, title));
		event.register(ModContent.COAL_GENERATOR_MENU.get(),
				(menu, inventory, title) -> new CoalGeneratorScreen(menu, inventory, title));
		event.register(ModContent.VOID_FILTER_MENU.get(),
				(menu, inventory, title) -> new VoidFilterScreen(menu, inventory, title));
		event.register(ModContent.SILO_TERMINAL_MENU.get(),
				(menu, inventory, title) -> new SiloTerminalScreen(menu, inventory, title));
		event.register(ModContent.SILO_PORT_MENU.get(),
				(menu, inventory, title) -> new SiloPortScreen(menu, inventory, title));
	}

	private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(ModContent.CONTROLLER_BE.get(), GantryRenderer::new);
		event.registerBlockEntityRenderer(ModContent.SILO_TERMINAL_BE.get(), SiloFillRenderer::new);
	}

	private static void onRenderLevel(RenderLevelStageEvent event) {
		// GantryRenderer reads this static field, so it is refreshed every frame at the
		// solid-blocks stage, before the level finishes rendering.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
			// Keep the current frustum for the gantry renderer.
			GantryRenderer.frustum = event.getFrustum();
		}
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			HologramView.render(event.getCamera());
		}
	}

	/**
	 * On the client, when a sneak-click moves a hologram and the server supports
	 * holograms, forces the click to use the block.
	 */
	private static void onPlaceShiftUse(PlayerInteractEvent.RightClickBlock event) {
		// RightClickBlock fires on both logical sides; only the client-side event is changed, and
		// the server-side event keeps its default handling.
		if (!event.getLevel().isClientSide()) {
			return;
		}
		// Both checks must pass; on servers without the HologramPrefs channel, a sneak-click keeps
		// its normal behaviour even if it would move a hologram.
		if (Holograms.sneakMoves(event.getEntity(), event.getHand(), event.getLevel(), event.getPos())
				&& serverHasHolograms()) {
			event.setUseBlock(TriState.TRUE);
		}
	}

	private static void onConfigReloaded(ModConfigEvent.Reloading event) {
		// Reloading fires for any of the mod's configs, so comparing the spec limits the resend to
		// the client config; execute hands the send to the client's main thread.
		if (event.getConfig().getSpec() == ClientConfig.INSTANCE.spec) {
			Minecraft.getInstance().execute(ClientSetup::sendHologramPrefs);
		}
	}

	/**
	 * Sends the player's hologram-on-place preference to the server, but only on
	 * servers that have the {@link HologramPrefs} channel.
	 */
	private static void sendHologramPrefs() {
		if (serverHasHolograms()) {
			// Sends the current boolean hologramOnPlace value, so a reload with an unchanged value
			// still sends a packet.
			PacketDistributor.sendToServer(new HologramPrefs(ClientConfig.INSTANCE.hologramOnPlace.get()));
		}
	}

	private static boolean serverHasHolograms() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// getConnection is null when no server connection exists, so the method returns false
		// there instead of checking channels.
		return connection != null && connection.hasChannel(HologramPrefs.TYPE);
	}
}
