// Stand-in for Minecraft 1.21.1's AirBlock: empty space (its Properties say air, replaceable, no collision).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
