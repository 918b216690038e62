// Stand-in for Minecraft 1.21.1's TooltipComponent: marker for extra tooltip content (bundle pictures...); none
// exists in the stand-in.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
