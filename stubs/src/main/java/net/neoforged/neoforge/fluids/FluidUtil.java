// Stand-in for NeoForge's FluidUtil: the fluid handler of an item stack and the fluid it contains.
// Item handlers come from Capabilities.FluidHandler.ITEM (the launcher registers bucket wrappers);
// interactWithFluidHandler moves fluid between the held item and a handler; world pouring/pickup are left out.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(itemStack, null));
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        return getFluidHandler(container.copyWithCount(1))
                .map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE))
                .filter(stack -> !stack.isEmpty());
    }

    /**
     * Empties the held container into the handler, or else fills it from the handler. One item of the
     * held stack is used; outside creative the result replaces it (or goes to the inventory).
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        Optional<IFluidHandlerItem> found = getFluidHandler(held.copyWithCount(1));
        if (found.isEmpty()) return false;
        IFluidHandlerItem item = found.get();
        if (!move(item, handler) && !move(handler, item)) return false;
        if (!player.isCreative()) {
            ItemStack result = item.getContainer();
            held.shrink(1);
            if (held.isEmpty()) player.setItemInHand(hand, result);
            else if (!player.getInventory().add(result)) player.drop(result, false);
        }
        return true;
    }

    private static boolean move(IFluidHandler from, IFluidHandler to) {
        FluidStack offered = from.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return false;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;
        FluidStack taken = from.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.SIMULATE);
        if (taken.isEmpty() || to.fill(taken, IFluidHandler.FluidAction.SIMULATE) != taken.getAmount()) return false;
        to.fill(from.drain(taken, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        return true;
    }
}
