// Stand-in for Minecraft 1.21.1's ModelManager: the baked models by location, the missing model as fallback, and
// the texture atlases by location. reload() bakes a model for every block state, every item (inventory variant)
// and every model registered in NeoForge's ModelEvent.RegisterAdditional, lets ModifyBakingResult change the map,
// then posts BakingCompleted. No model files or textures are read (the stand-in has no art): each location gets
// its own blank placeholder, a unit cube faced with the missing sprite.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.IQuadTransformer;

public class ModelManager {
    /** The corners of each face of the unit cube, anticlockwise seen from outside, with its UVs 0,0 0,1 1,1 1,0. */
    private static final Map<Direction, float[][]> FACES = new EnumMap<>(Map.of(
            Direction.DOWN, new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}},
            Direction.UP, new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
            Direction.NORTH, new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},
            Direction.SOUTH, new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},
            Direction.WEST, new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},
            Direction.EAST, new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}}));
    private static final float[][] UVS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
    private final TextureAtlasSprite missingSprite =
            getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));
    private BakedModel missingModel = blank();

    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /** Bakes every model with the model events, as the client's resource load does. */
    public void reload() {
        Set<ModelResourceLocation> extra = new HashSet<>();
        ModLoader.postEvent(new ModelEvent.RegisterAdditional(extra));
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        models.put(ModelBakery.MISSING_MODEL_VARIANT, blank());
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                models.put(BlockModelShaper.stateToModelLocation(state), blank());
            }
        }
        for (ResourceLocation item : BuiltInRegistries.ITEM.keySet()) models.put(ModelResourceLocation.inventory(item), blank());
        for (ModelResourceLocation location : extra) models.put(location, blank());
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(models));
        bakedRegistry = models;
        missingModel = models.get(ModelBakery.MISSING_MODEL_VARIANT);
        ModLoader.postEvent(new ModelEvent.BakingCompleted());
    }

    /** A blank placeholder: its own unit cube, culled face by face, faced with the missing sprite. */
    private BakedModel blank() {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        FACES.forEach((side, corners) -> {
            int[] v = new int[4 * IQuadTransformer.STRIDE];
            int normal = (side.getStepX() * 127 & 0xFF) | (side.getStepY() * 127 & 0xFF) << 8 | (side.getStepZ() * 127 & 0xFF) << 16;
            for (int i = 0; i < 4; i++) {
                int o = i * IQuadTransformer.STRIDE;
                for (int a = 0; a < 3; a++) v[o + IQuadTransformer.POSITION + a] = Float.floatToRawIntBits(corners[i][a]);
                v[o + 3] = -1; // white
                v[o + IQuadTransformer.UV0] = Float.floatToRawIntBits(missingSprite.getU(UVS[i][0]));
                v[o + IQuadTransformer.UV0 + 1] = Float.floatToRawIntBits(missingSprite.getV(UVS[i][1]));
                v[o + IQuadTransformer.NORMAL] = normal;
            }
            culled.put(side, List.of(new BakedQuad(v, -1, side, missingSprite, true, true)));
        });
        return new SimpleBakedModel(List.of(), culled, true, missingSprite);
    }
}
