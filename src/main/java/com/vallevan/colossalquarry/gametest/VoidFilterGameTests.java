/*
 * Game tests that check the Void upgrade's item filter at three levels: the bare filter rules, a
 * rig digging a small seeded area with the upgrade installed, and the server-side filter menu
 * opened from a rig or from a player's hand. The filter and upgrade helpers build filters and
 * store them as a component on the upgrade stack. Each rig test installs such a stack and reads
 * the results through voids, the buffer or item counts. The menu tests drive clicks and buttons on
 * fake server players and read the filter back from the upgrade. Two tests capture what a menu
 * would send to its clients, using a recording synchronizer.
 */
package com.vallevan.colossalquarry.gametest;

import com.mojang.authlib.GameProfile;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.item.UpgradeItem;
import com.vallevan.colossalquarry.menu.VoidFilterMenu;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// GameTests for the filtered Void upgrade and its filter menu.
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class VoidFilterGameTests {
    /**
     * Name of the structure template every test here runs in; the class annotation turns the
     * template prefix off, so the name is used as given.
     */
    private static final String BOX = "empty16";

    // A Void upgrade without a filter must delete exactly the 1.0 rule: everything tagged
    // colossalquarry:voidable, and nothing else.
    @GameTest(template = BOX)
    public static void noFilterIsExactly10(GameTestHelper helper) {
        ItemStack upgrade = new ItemStack(ModContent.VOID_UPGRADE.get());
        helper.assertTrue(upgrade.get(ModContent.VOID_FILTER.get()) == null,
                "a new (or 1.0) Void upgrade has no filter");
        // VoidFilter.of must resolve a stack with no component to DEFAULT, so an old upgrade and a
        // new one behave alike.
        helper.assertTrue(VoidFilter.of(upgrade).equals(VoidFilter.DEFAULT), "it uses the default filter");

        RigTestKit.build(helper);
        // The checks wait three ticks after the build rather than reading the rig at once; the
        // other rig tests use the same delay.
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // The upgrade slots are still empty here, so voids must be false even for cobblestone,
            // which a Void upgrade with the junk list on deletes.
            helper.assertFalse(rig.voids(new ItemStack(Items.COBBLESTONE)), "no Void upgrade: nothing is deleted");

            // Putting the default upgrade in slot 0 is enough for voids to apply it; nothing is
            // restarted or ticked before the loop.
            rig.upgrades().setStackInSlot(0, upgrade);
            int checked = 0;
            // voids must equal membership in the voidable tag for each registered item, so a
            // missed voidable item and a wrongly deleted one both fail, with that item's id in the
            // message.
            for (Item item : BuiltInRegistries.ITEM) {
                // Air is skipped; a stack of it is the empty stack.
                if (item == Items.AIR) continue;
                ItemStack drop = new ItemStack(item);
                helper.assertTrue(rig.voids(drop) == drop.is(ModContent.VOIDABLE),
                        BuiltInRegistries.ITEM.getKey(item) + ": the 1.0 rule");
                checked++;
            }
            // Every item: a loop that matches nothing must fail here, not pass silently.
            helper.assertTrue(checked > 1000, "checked every item (" + checked + ")");
            helper.succeed();
        });
    }

    // VoidFilter.voids with a bare filter, no rig and no dig.
    @GameTest(template = BOX)
    public static void filterRules(GameTestHelper helper) {
        var cobble = new ItemStack(Items.COBBLESTONE);
        var dirt = new ItemStack(Items.DIRT);
        var coal = new ItemStack(Items.COAL);
        var diamond = new ItemStack(Items.DIAMOND);

        // Blacklist: the junk list plus the list, and only those two.
        VoidFilter black = filter(false, true, List.of(Items.COAL), List.of());
        // Only coal is listed, so cobblestone goes only through the junk list; diamond is neither
        // listed nor junk, so it stays.
        helper.assertTrue(black.voids(coal) && black.voids(cobble) && !black.voids(diamond),
                "Blacklist: the junk list + coal");
        // Turning the junk list off keeps the rest.
        VoidFilter noJunk = filter(false, false, List.of(Items.COAL), List.of());
        // With the junk list off cobblestone survives, which shows the blacklist above deleted it
        // only through the junk list.
        helper.assertTrue(noJunk.voids(coal) && !noJunk.voids(cobble), "junk list off: only coal");

        // Never Void wins over the junk list.
        VoidFilter keepCobble = filter(false, true, List.of(), List.of(Items.COBBLESTONE));
        // Nothing is listed, so dirt is still deleted by the junk list while cobblestone is spared
        // by its never-void entry.
        helper.assertTrue(!keepCobble.voids(cobble) && keepCobble.voids(dirt), "never void beats the junk list");
        // Whitelist: only the list is kept, plus never void; everything else goes.
        VoidFilter white = filter(true, true, List.of(Items.DIAMOND), List.of(Items.DIRT));
        // Coal and cobblestone go because they are neither listed nor never-void; dirt stays only
        // through its never-void entry, and diamond through the list.
        helper.assertTrue(!white.voids(diamond) && !white.voids(dirt) && white.voids(coal) && white.voids(cobble),
                "Whitelist keeps only diamonds (+ never void)");
        // An empty Whitelist voids everything.
        VoidFilter empty = filter(true, true, List.of(), List.of());
        // With nothing listed and nothing never-void, every stack is voided, the listed-nowhere
        // diamond included, and deletesEverything reports it.
        helper.assertTrue(empty.deletesEverything() && empty.voids(diamond) && empty.voids(cobble),
                "empty Whitelist deletes everything");
        // A Whitelist with one listed item and a Blacklist both report false, so the warning
        // depends on the lists being empty, not on the mode alone.
        helper.assertFalse(white.deletesEverything() || black.deletesEverything(),
                "only an empty Whitelist deletes everything");

        // Items match by item: components are ignored.
        var named = new ItemStack(Items.DIAMOND);
        // A custom name changes the stack's components but not its item, so the diamond-only
        // Whitelist must still keep it.
        named.set(DataComponents.CUSTOM_NAME, Component.literal("x"));
        helper.assertFalse(white.voids(named), "matches by item, ignoring components");
        helper.succeed();
    }

    // The tooltip shows the filter and warns when an upgrade deletes everything. The default
    // upgrade still has its Void line.
    @GameTest(template = BOX)
    public static void tooltipShowsTheFilter(GameTestHelper helper) {
        // Lines are compared by translation key, so the checks depend neither on translated text
        // nor on the values inside the count lines.
        List<String> keys = tooltip(upgrade(filter(true, true, List.of(), List.of())));
        helper.assertTrue(keys.contains("gui.colossalquarry.void_filter.deletes_everything"),
                "empty Whitelist warns: " + keys);
        helper.assertTrue(keys.contains("tooltip.colossalquarry.void_filter.mode")
                        && keys.contains("tooltip.colossalquarry.void_filter.listed"),
                "mode and counts");

        // A new upgrade with no component is described as the default: the plain Void line plus
        // the junk list line.
        keys = tooltip(new ItemStack(ModContent.VOID_UPGRADE.get()));
        helper.assertTrue(keys.contains("tooltip.colossalquarry.void")
                        && keys.contains("tooltip.colossalquarry.void_filter.junk_list"),
                "default: junk list line");
        helper.assertFalse(keys.contains("gui.colossalquarry.void_filter.deletes_everything"),
                "no warning by default");
        helper.succeed();
    }

    /**
     * Blacklist with coal listed and the junk list on: the single coal, the cobblestone and the
     * dirt are deleted, while the diamond and the raw iron from their ores are kept, one each. The
     * 1200-tick timeout gives the 18-block dig time to finish.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void blacklistVoidsAListedItem(GameTestHelper helper) {
        // dig seeds the area, installs this stack in upgrade slot 0, starts the rig and runs the
        // checks only after all 18 blocks are mined.
        dig(helper, upgrade(filter(false, true, List.of(Items.COAL), List.of())), rig -> {
            expect(helper, rig, Items.COAL, 0, "coal is listed");
            expect(helper, rig, Items.COBBLESTONE, 0, "the junk list is still on");
            expect(helper, rig, Items.DIRT, 0, "dirt is junk");
            expect(helper, rig, Items.DIAMOND, 1, "diamond kept");
            expect(helper, rig, Items.RAW_IRON, 1, "raw iron kept");
        });
    }

    /**
     * The cobblestone count follows from the seeded area: 18 blocks minus the coal ore, diamond
     * ore, iron ore and dirt leaves 14, and never void must keep all 14.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void neverVoidBeatsTheDefaultList(GameTestHelper helper) {
        dig(helper, upgrade(filter(false, true, List.of(), List.of(Items.COBBLESTONE))), rig -> {
            expect(helper, rig, Items.COBBLESTONE, 14, "cobblestone kept with the default list on");
            expect(helper, rig, Items.DIRT, 0, "the rest of the junk list still goes");
            expect(helper, rig, Items.COAL, 1, "coal kept");
            expect(helper, rig, Items.DIAMOND, 1, "diamond kept");
        });
    }

    /**
     * Two listed items: only the diamond and the raw iron survive, one each; everything else, junk
     * or not, is deleted.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void whitelistKeepsOnlyListedItems(GameTestHelper helper) {
        dig(helper, upgrade(filter(true, true, List.of(Items.DIAMOND, Items.RAW_IRON), List.of())), rig -> {
            expect(helper, rig, Items.DIAMOND, 1, "listed");
            expect(helper, rig, Items.RAW_IRON, 1, "listed");
            expect(helper, rig, Items.COAL, 0, "not listed");
            expect(helper, rig, Items.COBBLESTONE, 0, "not listed");
            expect(helper, rig, Items.DIRT, 0, "not listed");
        });
    }

    // An empty Whitelist: nothing is kept, neither in the buffer nor held.
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void emptyWhitelistVoidsEverything(GameTestHelper helper) {
        // Every buffer slot's count is summed and held must also be empty, so a kept drop in
        // either place fails the check.
        dig(helper, upgrade(filter(true, true, List.of(), List.of())), rig -> {
            int stored = 0;
            for (int i = 0; i < rig.buffer().getSlots(); i++) stored += rig.buffer().getStackInSlot(i).getCount();
            helper.assertTrue(stored == 0 && rig.held().isEmpty(), "nothing kept, got " + stored);
        });
    }

    // The filter lives on the upgrade item, so it moves with the upgrade from one rig to
    // another and survives a save/reload.
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void filterMovesWithTheUpgradeAndSurvivesAReload(GameTestHelper helper) {
        // Diamonds listed and dirt never void: of the 18 blocks only the diamond and the dirt
        // should survive in rig B.
        VoidFilter diamondsOnly = filter(true, true, List.of(Items.DIAMOND), List.of(Items.DIRT));
        // Rig A is the default build and rig B is built at ORIGIN_B; the job area is set before
        // either rig is read.
        RigTestKit.build(helper);
        RigTestKit.build(helper, RigTestKit.ORIGIN_B, java.util.Map.of());
        // An 18-block job: a 3x3x2 block of cobblestone with a diamond ore, dirt and coal ore in it.
        for (int y = 8; y <= 9; y++) for (int x = 1; x <= 3; x++) for (int z = 7; z <= 9; z++)
            helper.setBlock(new BlockPos(x, y, z), Blocks.COBBLESTONE);
        // Three of the 18 cobblestone blocks are replaced, leaving 15 cobblestone, one diamond
        // ore, one dirt and one coal ore.
        helper.setBlock(new BlockPos(2, 9, 8), Blocks.DIAMOND_ORE);
        helper.setBlock(new BlockPos(1, 8, 7), Blocks.DIRT);   // junk the filter keeps (never void)
        helper.setBlock(new BlockPos(3, 8, 9), Blocks.COAL_ORE);

        helper.runAfterDelay(3, () -> {
            HolderLookup.Provider registries = helper.getLevel().registryAccess();
            QuarryControllerBlockEntity a = RigTestKit.rig(helper);
            // The upgrade goes into slot 4 of rig A, so the move below takes it from a non-zero
            // slot and puts it into slot 0 of rig B.
            a.upgrades().setStackInSlot(4, upgrade(diamondsOnly));
            helper.assertTrue(a.voids(new ItemStack(Items.COBBLESTONE)) && !a.voids(new ItemStack(Items.DIAMOND)),
                    "rig A uses the filter");

            // extractItem with simulate false removes the one upgrade from rig A and returns it,
            // so voids on A must stop deleting.
            ItemStack moved = a.upgrades().extractItem(4, 1, false);
            helper.assertFalse(a.voids(new ItemStack(Items.COBBLESTONE)), "rig A has no Void upgrade now");

            QuarryControllerBlockEntity b = RigTestKit.rig(helper, RigTestKit.ORIGIN_B);
            helper.assertTrue(b.isFormed(), "rig B formed");
            // insertItem returns what didn't fit; an empty remainder means slot 0 took the whole
            // stack.
            helper.assertTrue(b.upgrades().insertItem(0, moved, false).isEmpty(), "rig B takes the upgrade");

            // Reload rig B through its saved tag and BlockEntity.loadStatic.
            CompoundTag saved = b.saveWithFullMetadata(registries);
            // Position and state are captured before the block entity is removed, since the
            // replacement needs both.
            BlockPos pos = b.getBlockPos();
            BlockState state = b.getBlockState();
            ServerLevel level = helper.getLevel();
            // The old entity is removed first so the one loadStatic builds from the saved tag
            // takes its place; later reads of rig B go to the reloaded entity.
            level.removeBlockEntity(pos);
            level.setBlockEntity(BlockEntity.loadStatic(pos, state, saved, registries));

            // The item too: the filter is a component on the upgrade and must survive save/load.
            ItemStack item = upgrade(diamondsOnly);
            // The item round trip is checked apart from the rig: save then parse must give the
            // same item with the same components, filter included.
            net.minecraft.nbt.Tag tag = item.save(registries);
            ItemStack back = ItemStack.parse(registries, tag).orElseThrow();
            helper.assertTrue(ItemStack.isSameItemSameComponents(item, back),
                    "the item keeps its filter through save/load");
        });

        // Runs two ticks after the reload, on the reloaded rig B; the job starts only after the
        // filter is confirmed on its upgrade.
        helper.runAfterDelay(5, () -> {
            QuarryControllerBlockEntity b = RigTestKit.rig(helper, RigTestKit.ORIGIN_B);
            helper.assertTrue(diamondsOnly.equals(VoidFilter.of(b.upgrades().getStackInSlot(0))),
                    "the filter is still on the upgrade in rig B after the reload");
            RigTestKit.ready(helper, b, 8).start(null);
        });
        // succeedWhen re-runs this check until it passes or the timeout ends, so the counts are
        // read only once rig B has finished all 18 blocks: 15 cobblestone and one coal deleted,
        // the diamond and the dirt kept.
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity b = RigTestKit.rig(helper, RigTestKit.ORIGIN_B);
            QuarryGameTests.assertFinished(helper, b);
            helper.assertTrue(b.blocksMined() == 18, "18 mined, got " + b.blocksMined());
            expect(helper, b, Items.DIAMOND, 1, "rig B keeps the listed diamond");
            expect(helper, b, Items.DIRT, 1, "and the never-void dirt");
            expect(helper, b, Items.COAL, 0, "and deletes the rest");
            expect(helper, b, Items.COBBLESTONE, 0, "and deletes the rest");
        });
    }

    // The server side of the filter menu, two players on one rig.
    @GameTest(template = BOX)
    public static void filterMenuOnTheServerWithTwoPlayers(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Upgrade slot 2 holds the upgrade both menus edit; filterIn reads the filter back
            // from that same slot.
            rig.upgrades().setStackInSlot(2, new ItemStack(ModContent.VOID_UPGRADE.get()));
            ServerPlayer alice = player(helper, "alice");
            ServerPlayer bob = player(helper, "bob");
            // Both menus are opened on the same rig slot with container id 1, and both edit the
            // one upgrade stack; the checks read each menu's slots straight after the other's
            // edits, without a sync step.
            VoidFilterMenu a = (VoidFilterMenu) VoidFilterMenu.rigMenu(rig, 2)
                    .createMenu(1, alice.getInventory(), alice);
            VoidFilterMenu b = (VoidFilterMenu) VoidFilterMenu.rigMenu(rig, 2)
                    .createMenu(1, bob.getInventory(), bob);
            helper.assertTrue(a.fromRig(), "opened from the rig (has a Back button)");

            // A ghost slot takes a copy of the carried item and uses nothing up.
            a.setCarried(new ItemStack(Items.COAL, 5));
            // Left click (button 0) on list slot 0 with five coal carried: the slot gets coal
            // while the carried stack keeps all five.
            a.clicked(0, 0, ClickType.PICKUP, alice);
            helper.assertTrue(a.getCarried().is(Items.COAL) && a.getCarried().getCount() == 5,
                    "a ghost slot uses nothing up");
            helper.assertTrue(filterIn(rig).slot(0) == Items.COAL, "saved on the rig's upgrade");
            helper.assertTrue(b.getSlot(0).getItem().is(Items.COAL), "Bob's menu has it");

            // Bob lists cobblestone as never void and switches to Whitelist.
            b.setCarried(new ItemStack(Items.COBBLESTONE));
            // Slot 18 is the first never-void slot; the mode button then flips the shared filter
            // to Whitelist.
            b.clicked(18, 0, ClickType.PICKUP, bob);
            b.clickMenuButton(bob, VoidFilterMenu.BTN_MODE);
            VoidFilter f = filterIn(rig);
            helper.assertTrue(f.whitelist() && f.slot(0) == Items.COAL && f.slot(18) == Items.COBBLESTONE,
                    "both players' edits: " + f);
            helper.assertTrue(a.whitelist() && a.getSlot(18).getItem().is(Items.COBBLESTONE),
                    "Alice's menu has Bob's edits");
            // The rig uses the new filter at once.
            helper.assertTrue(!rig.voids(new ItemStack(Items.COAL))
                            && !rig.voids(new ItemStack(Items.COBBLESTONE))
                            && rig.voids(new ItemStack(Items.DIRT)),
                    "the rig uses the new filter at once");
            // The junk list is on when the button is pressed in Whitelist mode, and it must still
            // be on afterwards.
            b.clickMenuButton(bob, VoidFilterMenu.BTN_JUNK_LIST);
            helper.assertTrue(filterIn(rig).junkList(), "the junk list switch does nothing in Whitelist mode");

            // An empty hand clears the slot.
            a.setCarried(ItemStack.EMPTY);
            // A click with nothing carried sets slot 0 to air, removing the coal entry.
            a.clicked(0, 0, ClickType.PICKUP, alice);
            helper.assertTrue(filterIn(rig).slot(0) == Items.AIR, "an empty hand clears the slot");

            // Shift-click copies an item in from the inventory; the item is not taken.
            alice.getInventory().setItem(10, new ItemStack(Items.FLINT, 7));
            // Menu slot 28 is where the test expects inventory slot 10 to appear; the quick move
            // copies the flint into list slot 0, which was just cleared.
            a.clicked(28, 0, ClickType.QUICK_MOVE, alice);
            helper.assertTrue(filterIn(rig).slot(0) == Items.FLINT && alice.getInventory().getItem(10).getCount() == 7,
                    "shift-click lists flint, keeps it");

            // Back to Blacklist with both slots cleared: the default filter is stored as no component.
            b.clickMenuButton(bob, VoidFilterMenu.BTN_MODE);
            // Mode is back to Blacklist, slot 0 is emptied by a click with nothing carried, and a
            // quick move on never-void slot 18 must clear it, because the check below needs every
            // slot empty.
            a.setCarried(ItemStack.EMPTY);
            a.clicked(0, 0, ClickType.PICKUP, alice);
            b.clicked(18, 0, ClickType.QUICK_MOVE, bob);
            // With every setting back to default the component must be removed rather than stored
            // as a default value, so the stack matches a new upgrade.
            helper.assertTrue(rig.upgrades().getStackInSlot(2).get(ModContent.VOID_FILTER.get()) == null,
                    "back to the default: saved as no filter (stacks with new Void upgrades)");

            // stillValid is tied to the upgrade in rig slot 2: once that slot is emptied, both
            // menus report invalid.
            helper.assertTrue(a.stillValid(alice) && b.stillValid(bob), "open while the upgrade is there");
            rig.upgrades().setStackInSlot(2, ItemStack.EMPTY);
            helper.assertFalse(a.stillValid(alice) || b.stillValid(bob), "closes when the upgrade is taken out");
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void filterInHandLocksTheUpgrade(GameTestHelper helper) {
        // The fake player holds two upgrades in hotbar slot 3, the selected slot, and diamonds in
        // inventory slot 10 for the quick-move copy.
        ServerPlayer p = player(helper, "carol");
        p.getInventory().selected = 3;
        p.getInventory().setItem(3, new ItemStack(ModContent.VOID_UPGRADE.get(), 2));
        p.getInventory().setItem(10, new ItemStack(Items.DIAMOND, 7));
        VoidFilterMenu m = (VoidFilterMenu) VoidFilterMenu.handMenu(p, InteractionHand.MAIN_HAND)
                .createMenu(1, p.getInventory(), p);
        helper.assertFalse(m.fromRig(), "opened from the hand (no Back button)");

        // The menu slot of hotbar slot 3, where the edited upgrade is held.
        int held = 57;
        // Pickup, quick move, throw with button 1 (the whole stack) and a swap from slot 28 with
        // button 3 (hotbar slot 3, the number key 4) all target the held upgrade; both upgrades
        // must stay put with nothing carried.
        m.clicked(held, 0, ClickType.PICKUP, p);
        m.clicked(held, 0, ClickType.QUICK_MOVE, p);
        m.clicked(held, 1, ClickType.THROW, p);
        m.clicked(28, 3, ClickType.SWAP, p);
        helper.assertTrue(m.getCarried().isEmpty()
                        && p.getInventory().getItem(3).is(ModContent.VOID_UPGRADE.get())
                        && p.getInventory().getItem(3).getCount() == 2,
                "the held upgrade stays put");

        // Quick move from slot 28 copies the diamonds into list slot 0 and the button turns the
        // junk list off; both edits go to the held stack, read back through the main hand.
        m.clicked(28, 0, ClickType.QUICK_MOVE, p);
        m.clickMenuButton(p, VoidFilterMenu.BTN_JUNK_LIST);
        VoidFilter f = VoidFilter.of(p.getMainHandItem());
        helper.assertTrue(f.slot(0) == Items.DIAMOND && !f.junkList(), "edits the held stack: " + f);
        helper.assertTrue(p.getInventory().getItem(10).getCount() == 7, "the diamonds stay in the inventory");

        helper.assertTrue(m.stillValid(p), "open");
        // Emptying hotbar slot 3 takes the upgrade out of the hand, so the menu must report
        // invalid.
        p.getInventory().setItem(3, ItemStack.EMPTY);
        helper.assertFalse(m.stillValid(p), "closes if the upgrade leaves the hand");
        helper.succeed();
    }

    // Number keys (and F for the offhand, 40) copy an item onto a list slot; other keys do nothing.
    @GameTest(template = BOX)
    public static void numberKeysOnAListSlot(GameTestHelper helper) {
        // Hotbar slot 0 holds coal, inventory slot 12 holds flint and the offhand holds diamonds;
        // only hotbar keys and the offhand key may copy onto a list slot.
        ServerPlayer p = player(helper, "dave");
        p.getInventory().selected = 3;
        p.getInventory().setItem(3, new ItemStack(ModContent.VOID_UPGRADE.get()));
        p.getInventory().setItem(0, new ItemStack(Items.COAL, 4));
        p.getInventory().setItem(12, new ItemStack(Items.FLINT, 7));
        p.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.DIAMOND, 2));
        VoidFilterMenu m = (VoidFilterMenu) VoidFilterMenu.handMenu(p, InteractionHand.MAIN_HAND)
                .createMenu(1, p.getInventory(), p);
        // The SWAP button is the key's slot: 0 copies the hotbar coal into list slot 0, and
        // Inventory.SLOT_OFFHAND (40) copies the offhand diamond into list slot 1.
        m.clicked(0, 0, ClickType.SWAP, p);
        m.clicked(1, Inventory.SLOT_OFFHAND, ClickType.SWAP, p);
        // None of these is a hotbar slot 0 to 8 or 40: -1, 41 and 99 are out of range, and 9 and
        // 12 are main inventory slots, 12 even holding flint. List slot 2 must stay air after all
        // five.
        for (int key : new int[]{-1, 9, 12, 41, 99}) {
            m.clicked(2, key, ClickType.SWAP, p);
        }
        VoidFilter f = VoidFilter.of(p.getMainHandItem());
        helper.assertTrue(f.slot(0) == Items.COAL && f.slot(1) == Items.DIAMOND && f.slot(2) == Items.AIR,
                "key 1 and F set a copy, the others do nothing: " + f);
        // The counts are unchanged because the list slots take copies.
        helper.assertTrue(p.getInventory().getItem(0).getCount() == 4 && p.getInventory().getItem(12).getCount() == 7
                        && p.getOffhandItem().getCount() == 2,
                "nothing moved");
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void clientsAreSentEachOthersEdits(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            rig.upgrades().setStackInSlot(2, new ItemStack(ModContent.VOID_UPGRADE.get()));
            ServerPlayer alice = player(helper, "alice");
            ServerPlayer bob = player(helper, "bob");
            VoidFilterMenu a = (VoidFilterMenu) VoidFilterMenu.rigMenu(rig, 2)
                    .createMenu(1, alice.getInventory(), alice);
            VoidFilterMenu b = (VoidFilterMenu) VoidFilterMenu.rigMenu(rig, 2)
                    .createMenu(1, bob.getInventory(), bob);
            // Each menu gets its own recorder, so what the server would send to each player is
            // checked separately.
            SentToClient toAlice = new SentToClient();
            SentToClient toBob = new SentToClient();
            a.setSynchronizer(toAlice);
            b.setSynchronizer(toBob);
            // The carried coal is set and broadcast first, then both recorders are cleared, so
            // only the click's changes are counted below.
            a.setCarried(new ItemStack(Items.COAL, 5));
            a.broadcastChanges();
            toAlice.clear();
            toBob.clear();

            // Alice's click as the server handles it: her client has already predicted the result.
            a.suppressRemoteUpdates();
            // Between suppress and resume, the click is applied and the remote copies of slot 0
            // and the carried stack are set to the client's prediction; broadcastChanges then
            // finds server and remote equal and sends no slot.
            a.clicked(0, 0, ClickType.PICKUP, alice);
            a.setRemoteSlotNoCopy(0, new ItemStack(Items.COAL));
            a.setRemoteCarried(new ItemStack(Items.COAL, 5));
            a.resumeRemoteUpdates();
            a.broadcastChanges();
            helper.assertTrue(toAlice.slots.isEmpty(),
                    "Alice's client already shows it, nothing re-sent: " + toAlice.slots);
            // The other menu's remote copy still has slot 0 empty, so its broadcast sends exactly
            // one slot change: slot 0 = coal.
            b.broadcastChanges();
            helper.assertTrue(toBob.slots.size() == 1 && toBob.slots.containsKey(0) && toBob.slots.get(0).is(Items.COAL),
                    "Bob's client gets slot 0 = coal: " + toBob.slots);

            // Data id 0 carries the Whitelist flag; after the mode button, both menus report the
            // value 1 to their clients.
            b.clickMenuButton(bob, VoidFilterMenu.BTN_MODE);
            b.broadcastChanges();
            a.broadcastChanges();
            helper.assertTrue(toBob.data.getOrDefault(0, -1) == 1 && toAlice.data.getOrDefault(0, -1) == 1,
                    "both clients get Whitelist = 1: " + toAlice.data + " " + toBob.data);
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void handEditIsSentToTheClient(GameTestHelper helper) {
        ServerPlayer p = player(helper, "carol");
        p.getInventory().selected = 3;
        p.getInventory().setItem(3, new ItemStack(ModContent.VOID_UPGRADE.get()));
        VoidFilterMenu m = (VoidFilterMenu) VoidFilterMenu.handMenu(p, InteractionHand.MAIN_HAND)
                .createMenu(1, p.getInventory(), p);
        SentToClient sent = new SentToClient();
        // Recording starts after setSynchronizer and a clear, so only the changes from the button
        // press are seen.
        m.setSynchronizer(sent);
        sent.clear();
        // Turning the junk list off edits the held upgrade, so the broadcast sends its hotbar slot
        // as a slot change and data id 1 as 0.
        m.clickMenuButton(p, VoidFilterMenu.BTN_JUNK_LIST);
        m.broadcastChanges();

        // The menu slot of hotbar slot 3, where the edited upgrade is held.
        int held = 57;
        helper.assertTrue(sent.slots.containsKey(held) && !VoidFilter.of(sent.slots.get(held)).junkList(),
                "the client gets the held upgrade, junk list off: " + sent.slots);
        helper.assertTrue(sent.data.getOrDefault(1, -1) == 0, "and the switch: " + sent.data);
        helper.succeed();
    }

    // A saved filter naming items that no longer exist still loads; those slots come back empty.
    @GameTest(template = BOX)
    public static void filterNamingAMissingModsItemLoads(GameTestHelper helper) {
        // Listed ids fill list slots from 0 in order: air, coal, an unknown id and diamond give
        // slots 0 to 3 as air, coal, air and diamond.
        ListTag listed = new ListTag();
        for (String id : new String[]{"minecraft:air", "minecraft:coal", "gonemod:ruby", "minecraft:diamond"}) {
            listed.add(StringTag.valueOf(id));
        }
        // Never-void ids fill from slot 18: the unknown id leaves slot 18 as air and dirt lands in
        // slot 19.
        ListTag never = new ListTag();
        never.add(StringTag.valueOf("gonemod:sapphire"));
        never.add(StringTag.valueOf("minecraft:dirt"));
        // The tag has no junk list key; the test checks only the mode and the slots.
        CompoundTag filter = new CompoundTag();
        filter.putBoolean("whitelist", true);
        filter.put("listed", listed);
        filter.put("never_void", never);
        CompoundTag components = new CompoundTag();
        components.put("colossalquarry:void_filter", filter);
        // The item tag uses the id, count and components keys that ItemStack.parse reads.
        CompoundTag item = new CompoundTag();
        item.putString("id", "colossalquarry:void_upgrade");
        item.putInt("count", 1);
        item.put("components", components);

        // orElse(EMPTY) turns a failed parse into an empty stack, which the next check rejects
        // instead of throwing.
        ItemStack loaded = ItemStack.parse(helper.getLevel().registryAccess(), item).orElse(ItemStack.EMPTY);
        helper.assertTrue(loaded.is(ModContent.VOID_UPGRADE.get()), "the upgrade loads");
        VoidFilter f = VoidFilter.of(loaded);
        helper.assertTrue(f.whitelist() && f.slot(0) == Items.AIR && f.slot(1) == Items.COAL && f.slot(2) == Items.AIR
                        && f.slot(3) == Items.DIAMOND && f.slot(18) == Items.AIR && f.slot(19) == Items.DIRT,
                "slots: " + f);
        helper.succeed();
    }

    /**
     * Passes the arguments in the constructor's order: mode, junk list switch, listed items,
     * never-void items.
     */
    static VoidFilter filter(boolean whitelist, boolean junkList, List<Item> listed, List<Item> neverVoid) {
        return new VoidFilter(whitelist, junkList, listed, neverVoid);
    }

    /**
     * Each call makes a fresh one-item upgrade with the filter set as its component, so no two
     * tests share a stack.
     */
    static ItemStack upgrade(VoidFilter filter) {
        ItemStack stack = new ItemStack(ModContent.VOID_UPGRADE.get());
        stack.set(ModContent.VOID_FILTER.get(), filter);
        return stack;
    }

    /**
     * Reads the filter from rig upgrade slot 2, the slot the menu tests open.
     */
    private static VoidFilter filterIn(QuarryControllerBlockEntity rig) {
        return VoidFilter.of(rig.upgrades().getStackInSlot(2));
    }

    // Digs an 18-block area of cobblestone with one coal ore, diamond ore, iron ore and dirt,
    // then runs the check once the rig has finished.
    private static void dig(GameTestHelper helper, ItemStack upgrade, Consumer<QuarryControllerBlockEntity> check) {
        // fillArea covers layers 8 and 9 with cobblestone, 18 blocks in all per the check below;
        // four of them are then replaced by ores and dirt.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.COBBLESTONE, 8, 9);
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.COAL_ORE);
        helper.setBlock(new BlockPos(7, 9, 7), Blocks.DIAMOND_ORE);
        helper.setBlock(new BlockPos(9, 8, 9), Blocks.IRON_ORE);
        helper.setBlock(new BlockPos(7, 8, 7), Blocks.DIRT);
        helper.runAfterDelay(3, () -> {
            // The upgrade is installed before start, so the whole dig runs with this filter.
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            rig.upgrades().setStackInSlot(0, upgrade);
            rig.start(null);
        });
        // succeedWhen retries until the rig has finished and mined all 18 blocks, then runs the
        // test's own checks on the finished rig.
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            QuarryGameTests.assertFinished(helper, rig);
            helper.assertTrue(rig.blocksMined() == 18, "all 18 mined, got " + rig.blocksMined());
            check.accept(rig);
        });
    }

    private static void expect(GameTestHelper helper, QuarryControllerBlockEntity rig, Item item, int n, String why) {
        // The message carries the item id, the expected count, the reason and the actual count.
        int got = QuarryGameTests.count(rig, item);
        helper.assertTrue(got == n,
                BuiltInRegistries.ITEM.getKey(item) + ": expected " + n + " (" + why + "), got " + got);
    }

    // The translation keys of the upgrade's tooltip lines.
    private static List<String> tooltip(ItemStack stack) {
        // describe fills the list with the upgrade's tooltip lines; only lines whose top-level
        // contents are translatable are kept, so literal lines and keys nested in arguments are
        // left out.
        List<Component> lines = new ArrayList<>();
        UpgradeItem.describe(stack, lines);
        List<String> keys = new ArrayList<>();
        for (Component c : lines) {
            if (c.getContents() instanceof TranslatableContents t) {
                keys.add(t.getKey());
            }
        }
        return keys;
    }

    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerLevel level = helper.getLevel();
        // A new server player with a random UUID, made for the menu tests and not added to the
        // level here.
        ServerPlayer p = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        // Placed at the center of relative block (8, 7, 0) in the test area.
        BlockPos front = helper.absolutePos(new BlockPos(8, 7, 0));
        p.setPos(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);
        return p;
    }

    // Records the slot and data changes a menu would send to its client.
    private static final class SentToClient implements ContainerSynchronizer {
        /**
         * Last stack sent per slot index; a later change to the same slot replaces the earlier
         * one.
         */
        final Map<Integer, ItemStack> slots = new HashMap<>();
        /**
         * Last value sent per data id, replaced in the same way.
         */
        final Map<Integer, Integer> data = new HashMap<>();

        /**
         * Drops everything recorded so far, so a check sees only what follows the step under test.
         */
        void clear() {
            slots.clear();
            data.clear();
        }

        /**
         * Full-state sends are ignored; only per-slot and per-data changes are recorded.
         */
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried,
                int[] initialData) {}

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // A copy keeps the stack as it was when sent.
            slots.put(slot, stack.copy());
        }

        /**
         * Carried changes are not recorded.
         */
        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {}

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            data.put(id, value);
        }
    }
}
