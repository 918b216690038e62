// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode: the client's menu clicks and block/item use, sent to the
// server. A slot click is also applied to the client's menu at once, as the game predicts it (the server's
// answer corrects it); a block use posts NeoForge's client-side RightClickBlock, whose use-block result decides
// whether the block's own use is tried before the item's (as on the server). Mining, attacks and the server's
// sequence numbers are left out.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        connection.send(server -> server.handleContainerClick(containerId, slotId, mouseButton, clickType));
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }

    /** Right-click on a block: the client's event and the block's use are tried here, then the server does it. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        connection.send(server -> server.handleUseItemOn(hand, hit));
        ItemStack stack = player.getItemInHand(hand);
        boolean holdsSomething = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean sneakBypass = player.isSecondaryUseActive() && holdsSomething;
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !sneakBypass) {
            BlockState state = player.level().getBlockState(hit.getBlockPos());
            ItemInteractionResult itemResult = state.useItemOn(stack, player.level(), player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(player.level(), player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : InteractionResult.CONSUME;
    }

    /** Right-click in the air with the item in hand: the server uses it. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        connection.send(server -> server.handleUseItem(hand));
        return InteractionResult.PASS;
    }
}
