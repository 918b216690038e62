/*
 * Shows a terminal stack's SiloContents component in its name and tooltip. When the component is
 * present and not empty, the name carries the total item count and the tooltip lists the biggest
 * item entries, every fluid entry and a closing note. Otherwise the plain name and a single empty
 * line are used. All counts go through one US-locale integer format. Container items refuse any
 * stack that has the component at all, even an empty one.
 */
package com.vallevan.colossalquarry.item;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.silo.SiloContents;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The Silo Terminal as an item. A terminal carrying silo contents shows
 * them in its name and tooltip, cannot be put inside container items, and
 * as a dropped entity is never hurt and never despawns.
 */
public class SiloTerminalItem extends BlockItem {
    /**
     * Shared formatter with US grouping, so a count of 1234567 always renders as 1,234,567
     * whatever the client's language is.
     */
    private static final NumberFormat INT = NumberFormat.getIntegerInstance(Locale.US);
    /**
     * Cap on listed item types; anything past it is folded into a single "more" line.
     */
    private static final int TOOLTIP_TYPES = 6;

    public SiloTerminalItem(Block block, Item.Properties props) {
        super(block, props);
    }

    /**
     * Formats a count with thousands separators, for example 12500 gives 12,500.
     */
    public static String n(long value) {
        return INT.format(value);
    }

    @Override public Component getName(ItemStack stack) {
        SiloContents c = stack.get(ModContent.SILO_CONTENTS.get());
        // A missing component and an empty one both fall back to the block's normal name.
        if (c == null || c.isEmpty()) return super.getName(stack);
        return Component.translatable("block.colossalquarry.silo_terminal.with_items", n(c.totalItems()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        SiloContents c = stack.get(ModContent.SILO_CONTENTS.get());
        if (c == null || c.isEmpty()) {
            out.add(Component.translatable("tooltip.colossalquarry.silo_terminal.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        List<SiloContents.ItemEntry> sorted = new ArrayList<>(c.items());
        // Sorts a new list, largest count first, so the capped lines show the biggest entries and
        // the component's own list keeps its order.
        sorted.sort((a, b) -> Long.compare(b.count(), a.count()));
        for (int i = 0; i < Math.min(TOOLTIP_TYPES, sorted.size()); i++) {
            SiloContents.ItemEntry e = sorted.get(i);
            out.add(Component.literal(n(e.count()) + " × ").append(e.stack().getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        // For example, nine item types show the top six and a "more" line passing 3.
        if (sorted.size() > TOOLTIP_TYPES) {
            out.add(Component.translatable("tooltip.colossalquarry.silo_terminal.more", sorted.size() - TOOLTIP_TYPES)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // Fluids have no cap; every entry gets a blue line with its amount in mB.
        for (SiloContents.FluidEntry f : c.fluids()) {
            out.add(Component.literal(n(f.amount()) + " mB ").append(f.fluid().getHoverName())
                    .withStyle(ChatFormatting.BLUE));
        }
        out.add(Component.translatable("tooltip.colossalquarry.silo_terminal.keeps")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Uses has() rather than isEmpty(), so a stack carrying even an empty contents component is
     * kept out.
     */
    @Override public boolean canFitInsideContainerItems(ItemStack stack) {
        return !stack.has(ModContent.SILO_CONTENTS.get());
    }

    @Override public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return false;
    }

    @Override public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }
}
