// Stand-in for Jade's Accessor: what the player looks at, with the data the server sent for it (the rest
// of Jade's accessor is left out).
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.HitResult;

public interface Accessor<T extends HitResult> {
    CompoundTag getServerData();
}
