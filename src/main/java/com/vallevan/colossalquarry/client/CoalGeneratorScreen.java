package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.LavaGeneratorBlockEntity;
import com.vallevan.colossalquarry.menu.CoalGeneratorMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Coal Generator GUI: a flame and a vertical energy gauge. The flame is filled
 * from the menu's synced burn time (a 14×14 flame at {@code (81,34)}, source
 * {@code (176,0)}); the energy gauge source ends at {@code (176,66)}.
 *
 * The Lava Generator reuses this screen: a lava tank filled from the synced tank
 * amount replaces the flame, and the labels show the current FE/t output. The
 * shared {@link CoalGeneratorMenu} decides the layout via
 * {@code generator instanceof LavaGeneratorBlockEntity}.
 */
public class CoalGeneratorScreen extends AbstractContainerScreen<CoalGeneratorMenu> {

	private static final ResourceLocation TEXTURE = ModContent.id("textures/gui/coal_generator.png");
	private static final ResourceLocation LAVA_TEXTURE = ModContent.id("textures/gui/lava_generator.png");
	private static final int LABEL = 0xD8DEE8;

	// Lava-tank rectangle on the texture.
	private static final int TANK_X = 71, TANK_Y = 17, TANK_W = 34, TANK_H = 52;

	public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
		// The player-inventory label sits at y 72, just below the gauge and tank, which start at y
		// 17 and end at 17 + 52 = 69.
		this.inventoryLabelY = 72;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Slot tooltips are drawn first and the gauge tooltips after them. The energy hover box at
		// (151,17), 12×52, matches the gauge drawn in renderBg.
		super.render(g, mouseX, mouseY, partialTick);
		this.renderTooltip(g, mouseX, mouseY);

		// Energy-bar tooltip: exact FE readout, "stored / capacity".
		if (isHovering(151, 17, 12, 52, mouseX, mouseY)) {
			g.renderTooltip(this.font, Component.translatable("gui.colossalquarry.energy",
					Fmt.n(menu.energy()), Fmt.n(menu.capacity())), mouseX, mouseY);
		}
		// Lava-tank readout: stored amount against capacity.
		if (lava() && isHovering(TANK_X, TANK_Y, TANK_W, TANK_H, mouseX, mouseY)) {
			g.renderTooltip(this.font, Component.translatable("gui.colossalquarry.lava_tank",
					Fmt.n(menu.tankAmount()), Fmt.n(menu.tankCapacity())), mouseX, mouseY);
		}
	}

	/** Lava-generator variant? */
	private boolean lava() {
		return menu.generator instanceof LavaGeneratorBlockEntity;
	}

	@Override
	protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
		int x = this.leftPos;
		int y = this.topPos;
		boolean lava = lava();
		g.blit(lava ? LAVA_TEXTURE : TEXTURE, x, y, 0, 0, this.imageWidth, this.imageHeight);

		if (lava) {
			// Lava tank: a lava column rising with the stored fraction.
			int tankCap = Math.max(1, menu.tankCapacity());
			// Capacity is clamped to at least 1 so the division is defined, and the fraction to at
			// most 1. Ceil makes any stored lava visible: an amount of 1 out of 4000 gives 52 ×
			// 0.00025 ≈ 0.013, drawn as 1 px.
			int fh = (int) Math.ceil(TANK_H * Math.min(1.0, (double) menu.tankAmount() / tankCap));
			if (fh > 0) {
				drawLava(g, x + TANK_X, y + TANK_Y + TANK_H - fh, TANK_W, fh);
			}
			// Tick marks every 25% (skipping 0 and 100%).
			for (int m = 1; m < 4; m++) {
				// The marks fall 13, 26 and 39 px below the tank top, 5 px wide at its right edge.
				g.fill(x + TANK_X + TANK_W - 5, y + TANK_Y + TANK_H * m / 4,
						x + TANK_X + TANK_W, y + TANK_Y + TANK_H * m / 4 + 1, 0xFF7A8698);
			}
		} else {
			// Flame: filled from the bottom with what's left of the current item.
			if (menu.burnTime() > 0 && menu.burnDuration() > 0) {
				// The burnDuration > 0 guard keeps the division defined. Ceil plus the 1 px floor
				// keeps a lit flame visible. Source v 14 - h takes the bottom h rows of the
				// sprite; for example, 400 left of 1600 gives 3.5, drawn as 4 px.
				int h = Math.max(1,
						(int) Math.ceil(14.0 * menu.burnTime() / menu.burnDuration()));
				g.blit(TEXTURE, x + 81, y + 34 + 14 - h,
						176, 14 - h, 14, h);
			}
		}
		// Energy gauge: fills from the bottom with stored FE, rounded to the nearest pixel.
		int cap = Math.max(1, menu.capacity());
		// Unlike the tank, rounding lets a near-empty store show nothing. Capacity 10000 with 96
		// stored gives 0.499 px, drawn as 0.
		int h = (int) Math.round(52.0 * Math.min(1.0, (double) menu.energy() / cap));
		if (h > 0) {
			// Always read from the coal texture, in the lava variant too. The source spans v 14 to
			// 66, directly below the 14 px flame sprite at v 0.
			g.blit(TEXTURE, x + 151, y + 17 + 52 - h,
					176, 66 - h, 12, h);
		}
	}

	/** Tiles a 16px lava still-texture sprite across a {@code w×h} region. */
	private static void drawLava(GuiGraphics g, int x, int y, int w, int h) {
		IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(Fluids.LAVA);
		TextureAtlasSprite sprite = Minecraft.getInstance()
				.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
				.apply(ext.getStillTexture());
		// Tiles are 16 px but the region need not be a multiple of that. A 34×52 tank takes 3×4
		// tiles (48×64 px), and the scissor cuts off the overhang.
		g.enableScissor(x, y, x + w, y + h);
		for (int dy = 0; dy < h; dy += 16) {
			for (int dx = 0; dx < w; dx += 16) {
				// Rows are laid from the bottom edge upward, so any partial row ends up at the
				// top, where it gets clipped.
				g.blit(x + dx, y + h - dy - 16, 0, 16, 16, sprite);
			}
		}
		g.disableScissor();
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
		g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, LABEL, false);
		g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, LABEL, false);
		if (lava()) {
			// Lava variant: a "Generating" label plus the current FE/t output.
			g.drawString(this.font, Component.translatable("gui.colossalquarry.generating_label"), 8, 20, LABEL, false);
			g.drawString(this.font, Component.translatable("gui.colossalquarry.fe_per_tick",
					Fmt.n(menu.output())), 8, 31, LABEL, false);
		} else {
			g.drawString(this.font, Component.translatable("gui.colossalquarry.generating",
					menu.output()), 8, 20, LABEL, false);
		}
	}
}
