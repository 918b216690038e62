// Stand-in for Jade's IJadeProvider: a provider named by its uid (priorities left out).
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();
}
