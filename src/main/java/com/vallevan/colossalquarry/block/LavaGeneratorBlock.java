package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * The lava generator: burns fluid fuel from a tank, which a player fills by using a bucket (or
 * any fluid-fuel container) on it.
 */
public class LavaGeneratorBlock extends CoalGeneratorBlock {

    public LavaGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LavaGeneratorBlockEntity(pos, state);
    }

    /**
     * Pours a held fluid-fuel container into the tank and hands back the emptied container. Any
     * other item falls through to the plain use, which opens the menu.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // holdsFluidFuel reads only the item, so both sides make the same choice here.
        if (!CoalGeneratorBlockEntity.holdsFluidFuel(stack)
                || !(level.getBlockEntity(pos) instanceof LavaGeneratorBlockEntity generator)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Through the fill-only view, so only fuel goes in and nothing can be scooped back out.
        // FluidUtil swaps the container for its empty form (unless in creative).
        if (!level.isClientSide && !FluidUtil.interactWithFluidHandler(player, hand, generator.fillView())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(LavaGeneratorBlock::new);
    }
}
