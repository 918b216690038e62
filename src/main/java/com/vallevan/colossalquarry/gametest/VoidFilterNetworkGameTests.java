/*
 * Round-trips Void Filter upgrade stacks through the optional item stream codec once for each
 * NeoForge connection type. Each decoded stack must match the original, and the buffer must be
 * fully read. Two stacks are tried: a filter whose lists contain empty slots, and a default filter
 * with the junk list switched off.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.upgrade.VoidFilter;

import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * The Void Filter on an upgrade stack survives the item stream codec for every connection
 * type, with no bytes left over.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class VoidFilterNetworkGameTests {

    @GameTest(template = "empty16")
    public static void filterSurvivesTheNetworkCodec(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        // A filter with listed items and empty slots, and one with the junk list switched off.
        ItemStack listed = VoidFilterGameTests.upgrade(new VoidFilter(true, false,
                Arrays.asList(new Item[]{Items.AIR, Items.AIR, Items.COAL, Items.AIR, Items.DIAMOND}),
                Arrays.asList(new Item[]{Items.AIR, Items.DIRT})));
        // A count above one checks that the count survives with the filter, since
        // ItemStack.matches compares counts as well as item and components.
        listed.setCount(3);
        ItemStack junkListOff = VoidFilterGameTests.upgrade(VoidFilter.DEFAULT.withJunkList(false));

        for (ConnectionType type
                : ConnectionType.values())
            for (ItemStack stack : new ItemStack[]{listed, junkListOff}) {
                // A fresh buffer for each pair keeps one round trip's bytes from leaking into the
                // next.
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                        Unpooled.buffer(), registries, type);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                ItemStack back = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                helper.assertTrue(ItemStack.matches(stack, back),
                        type + ": " + VoidFilter.of(stack) + " came back as " + VoidFilter.of(back));
                // Leftover bytes would mean the decoder read less than the encoder wrote.
                helper.assertTrue(buf.readableBytes() == 0,
                        type + ": " + buf.readableBytes() + " bytes left over");
            }
        helper.succeed();
    }
}
