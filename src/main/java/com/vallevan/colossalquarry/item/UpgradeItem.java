/*
 * Gives quarry upgrade items their right-click and tooltip behaviour. Right-clicking a void or
 * sieve upgrade opens the filter menu for the held stack on the server and reports success on both
 * sides, while other upgrades keep the default use. Tooltips are built by the public describe
 * method. It reads the stack's effects through UpgradeEffects and adds a line only for effects
 * that differ from neutral, plus filter summaries read from the same stack. It ends with a
 * one-per-type note. describeFilter and fmt are private helpers that only describe calls.
 */
package com.vallevan.colossalquarry.item;

import com.vallevan.colossalquarry.menu.VoidFilterMenu;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.UpgradeEffects;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Quarry upgrade item; its effects are looked up through UpgradeEffects. */
public class UpgradeItem extends Item {
    public UpgradeItem(Properties props) {
        super(props);
    }

    /** Void and sieve upgrades open their filter menu on right-click;
     *  everything else behaves like a plain item. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (VoidFilter.isVoidUpgrade(stack) || SieveFilter.isSieveUpgrade(stack)) {
            // Only the server opens the menu, because it needs a ServerPlayer. sidedSuccess still
            // answers SUCCESS on the client and CONSUME on the server, so the click counts as
            // handled on both sides.
            if (player instanceof ServerPlayer sp) VoidFilterMenu.openForHand(sp, hand);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return super.use(level, player, hand);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Tooltip lines come entirely from describe, which can also be called with any stack and
        // list.
        describe(stack, tooltip);
    }

    /** Adds one tooltip line per effect of the upgrade in the stack. */
    public static void describe(ItemStack stack, List<Component> out) {
        QuarryUpgrade u = UpgradeEffects.get(stack);
        // A stack with no known effects gets no lines at all, not even the one-per-type note.
        if (u == null) return;
        ChatFormatting c = ChatFormatting.GRAY;
        // A multiplier of exactly 1.0 is neutral and shows nothing; 2.5 is shown as 2.5 and 3.0 as
        // 3.
        if (u.speedMultiplier() != 1.0)
            out.add(Component.translatable("tooltip.colossalquarry.speed", fmt(u.speedMultiplier())).withStyle(c));
        if (u.fortune() > 0)
            out.add(Component.translatable("tooltip.colossalquarry.fortune", u.fortune()).withStyle(c));
        if (u.silkTouch())
            out.add(Component.translatable("tooltip.colossalquarry.silk_touch").withStyle(c));
        // The area value fills both placeholders of the message, and zero or below adds no line.
        if (u.maxArea() > 0)
            out.add(Component.translatable("tooltip.colossalquarry.max_area", u.maxArea(), u.maxArea()).withStyle(c));
        if (u.has("ore_sieve")) {
            out.add(Component.translatable("tooltip.colossalquarry.ore_sieve").withStyle(c));
            var sf = SieveFilter.of(stack);
            // The two sieve counts come from count(true) and count(false) on the filter stored in
            // this stack.
            out.add(Component.translatable("tooltip.colossalquarry.ore_sieve_filter.listed",
                    sf.count(true), sf.count(false)).withStyle(c));
            out.add(Component.translatable("tooltip.colossalquarry.ore_sieve_filter.open")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (u.has("void")) {
            describeFilter(VoidFilter.of(stack), out);
        }
        // These flag effects share the key pattern tooltip.colossalquarry.<flag>, and only pump
        // adds a second line.
        for (String flag : new String[]{"pump", "fill_back", "xp_collector", "extra_drills"}) {
            if (u.has(flag)) {
                out.add(Component.translatable("tooltip.colossalquarry." + flag).withStyle(c));
                if ("pump".equals(flag))
                    out.add(Component.translatable("tooltip.colossalquarry.pump_lake").withStyle(c));
            }
        }
        if (u.energyMultiplier() != 1.0)
            out.add(Component.translatable("tooltip.colossalquarry.energy", fmt(u.energyMultiplier())).withStyle(c));
        // Added last for every stack that has effects, whichever lines came before.
        out.add(Component.translatable("tooltip.colossalquarry.one_per_type")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Void filter summary: what it voids, its mode, the junk-list switch
     *  and the counts of listed and never-void entries. */
    private static void describeFilter(VoidFilter f, List<Component> out) {
        ChatFormatting c = ChatFormatting.GRAY;
        // the headline line states what the filter currently voids
        String what = f.whitelist() ? "tooltip.colossalquarry.void_whitelist"
                : f.junkList() ? "tooltip.colossalquarry.void" : "tooltip.colossalquarry.void_listed";
        // Whitelist mode takes precedence, so the junk-list switch only changes the headline in
        // blacklist mode.
        out.add(Component.translatable(what).withStyle(c));
        out.add(Component.translatable("tooltip.colossalquarry.void_filter.mode",
                Component.translatable(f.whitelist() ? "gui.colossalquarry.void_filter.whitelist"
                        : "gui.colossalquarry.void_filter.blacklist")).withStyle(c));
        // The junk-list line is shown only in blacklist mode, matching the headline choice above.
        if (!f.whitelist())
            out.add(Component.translatable("tooltip.colossalquarry.void_filter.junk_list",
                    Component.translatable(f.junkList() ? "gui.colossalquarry.on"
                            : "gui.colossalquarry.off")).withStyle(c));
        out.add(Component.translatable("tooltip.colossalquarry.void_filter.listed",
                f.listedCount(), f.neverVoidCount()).withStyle(c));
        // This red warning comes on top of the counts, which are always shown.
        if (f.deletesEverything())
            out.add(Component.translatable("gui.colossalquarry.void_filter.deletes_everything")
                    .withStyle(ChatFormatting.RED));
        out.add(Component.translatable("tooltip.colossalquarry.void_filter.open")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Whole numbers drop the decimal point and others round to two places: 2.0 gives "2", 1.5
     * gives "1.5" and 0.333 gives "0.33".
     */
    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100.0) / 100.0);
    }
}
