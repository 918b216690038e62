// Stand-in for Jade's ITooltip: the lines of a Jade tooltip (text lines only; elements left out).
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);
}
