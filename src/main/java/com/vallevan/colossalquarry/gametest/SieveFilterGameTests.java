package com.vallevan.colossalquarry.gametest;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.menu.VoidFilterMenu;
import com.vallevan.colossalquarry.upgrade.SieveFilter;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * Ore Sieve filter behaviours, all in {@code empty16}:
 *
 *  - mining: the also-mine and leave lists applied to blocks in front of the bore.
 *  - storage: round trips through the item codec and the item stream codec, and that a
 *    new upgrade has no filter.
 *  - screen: the menu routing a shift-clicked block into the right column and leaving non-blocks
 *    alone.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class SieveFilterGameTests {

    private static final String BOX = Templates.EMPTY16;

    /**
     * Builds a one-item Ore Sieve upgrade with filter stored as its item data component.
     */
    static ItemStack sieve(SieveFilter filter) {
        ItemStack stack = new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get());
        stack.set(ModContent.ORE_SIEVE_FILTER.get(), filter);
        return stack;
    }

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void oreSieveFilterAlsoMinesAndLeaves(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 7, 9);
        helper.setBlock(new BlockPos(8, 8, 8), Blocks.IRON_ORE);     // an ore: mined
        helper.setBlock(new BlockPos(7, 8, 7), Blocks.COAL_ORE);     // filter: leave it in place
        helper.setBlock(new BlockPos(9, 9, 9), Blocks.OBSIDIAN);     // filter: mine it, keep it
        helper.setBlock(new BlockPos(9, 7, 7), Blocks.CLAY);         // nothing wants it

        // The first list is what the sieve also mines and the second is what it leaves, matching
        // the block markers above.
        SieveFilter filter = new SieveFilter(List.of(Items.OBSIDIAN), List.of(Items.COAL_ORE));
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 7);
            // The upgrade goes into slot 0 before start is called, so the filter is in place when
            // mining begins.
            rig.upgrades().setStackInSlot(0, sieve(filter));
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            QuarryGameTests.assertFinished(helper, rig);

            // Both filter lists hold at once: obsidian was broken, coal ore was left.
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(8, 8, 8));
            helper.assertBlockPresent(Blocks.COAL_ORE, new BlockPos(7, 8, 7));
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(9, 9, 9));
            helper.assertBlockPresent(Blocks.CLAY, new BlockPos(9, 7, 7));
            // Plain stone next to the probes stays, which shows the rig breaks only ores and
            // blocks on the also-mine list.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(8, 9, 8));

            // One iron ore gives one raw iron. Coal stays at zero because its ore was left
            // unbroken.
            helper.assertTrue(QuarryGameTests.count(rig, Items.OBSIDIAN) == 1
                    && QuarryGameTests.count(rig, Items.RAW_IRON) == 1
                    && QuarryGameTests.count(rig, Items.COAL) == 0,
                "obsidian and raw iron, no coal");
            // Only what was broken counts: the two left blocks are not "mined".
            helper.assertTrue(rig.blocksMined() == 2,
                "2 mined, got " + rig.blocksMined());
        });
    }

    @GameTest(template = BOX)
    public static void oreSieveFilterStaysOnTheItem(GameTestHelper helper) {
        // The AIR entry sits between filled slots. Both equality checks below need the codecs to
        // return the lists with that entry still in place.
        SieveFilter filter = new SieveFilter(
            List.of(Items.OBSIDIAN, Items.AIR, Items.CLAY), List.of(Items.COAL_ORE));
        ItemStack stack = sieve(filter);

        // The upgrade item round-trips with its filter.
        JsonElement saved = ItemStack.CODEC
            .encodeStart(helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE), stack)
            .getOrThrow();
        ItemStack back = ItemStack.CODEC
            .parse(helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE), saved)
            .getOrThrow();
        helper.assertTrue(SieveFilter.of(back).equals(filter), "saved: " + SieveFilter.of(back));

        // ...and through the stream codec.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            new FriendlyByteBuf(Unpooled.buffer()),
            helper.getLevel().registryAccess(), ConnectionType.NEOFORGE);
        // The decode reads from the same buffer the encode just wrote, so the network form is
        // checked without a connection.
        ItemStack.STREAM_CODEC.encode(buf, stack);
        ItemStack synced = ItemStack.STREAM_CODEC.decode(buf);
        helper.assertTrue(SieveFilter.of(synced).equals(filter), "synced: " + SieveFilter.of(synced));

        // A new upgrade has no filter.
        helper.assertTrue(SieveFilter.of(new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get())).isEmpty(),
            "a new upgrade has no filter");
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void oreSieveFilterScreenTakesBlocksOnly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
            new GameProfile(UUID.randomUUID(), "dana"), ClientInformation.createDefault());
        // handMenu opens on the main hand, so the upgrade must sit in the selected hotbar slot.
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
        player.getInventory().setItem(10, new ItemStack(Items.OBSIDIAN, 3));
        player.getInventory().setItem(11, new ItemStack(Items.DIAMOND, 2));

        VoidFilterMenu menu = (VoidFilterMenu) VoidFilterMenu.handMenu(player, InteractionHand.MAIN_HAND)
            .createMenu(1, player.getInventory(), player);
        // There are eighteen ghost slots. Per the checks below, slot 0 starts the also-mine list
        // and slot 9 starts the leave list.
        helper.assertTrue(menu.sieve() && menu.ghostCount() == 18,
            "the Ore Sieve filter: 18 slots");

        int inventoryStart = menu.ghostCount();   // the main rows come first
        // Menu slot 19 (18 + 1) is main inventory slot 10, where the obsidian was put. Slot 20
        // holds the diamond.
        menu.clicked(inventoryStart + 1, 0, ClickType.QUICK_MOVE, player);   // obsidian: mine it
        menu.clicked(inventoryStart + 2, 0, ClickType.QUICK_MOVE, player);   // diamond: not a block, ignored
        // The coal ore never enters the inventory. It is only carried so it can be clicked into
        // leave slot 9, and then it is cleared from the cursor.
        menu.setCarried(new ItemStack(Items.COAL_ORE));
        menu.clicked(9, 0, ClickType.PICKUP, player);                        // coal ore: leave it
        menu.setCarried(ItemStack.EMPTY);

        // The menu writes its edits to the held stack, so the filter is read back from the main
        // hand.
        SieveFilter heldFilter = SieveFilter.of(player.getMainHandItem());
        helper.assertTrue(heldFilter.slot(0) == Items.OBSIDIAN
                && heldFilter.slot(9) == Items.COAL_ORE
                && heldFilter.count(true) == 1 && heldFilter.count(false) == 1,
            "obsidian also mined, coal ore left, no diamond: " + heldFilter);

        // Filter slots only copy the item: nothing left the inventory.
        helper.assertTrue(player.getInventory().getItem(10).getCount() == 3
                && player.getInventory().getItem(11).getCount() == 2,
            "nothing moved");
        helper.succeed();
    }
}
