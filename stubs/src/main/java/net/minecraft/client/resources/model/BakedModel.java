// Stand-in for Minecraft 1.21.1's BakedModel (with NeoForge's IBakedModelExtension): quads per
// face, ambient occlusion and the particle sprite; item transforms and overrides are left out.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.IBakedModelExtension;

import org.jetbrains.annotations.Nullable;

public interface BakedModel extends IBakedModelExtension {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    boolean useAmbientOcclusion();

    TextureAtlasSprite getParticleIcon();
}
