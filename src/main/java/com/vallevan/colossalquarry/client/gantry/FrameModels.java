/*
 * Hooks FrameModel into NeoForge's model events. The six part models are registered as standalone
 * models so that they get baked. After baking, each gantry-frame block-state model and the block's
 * item model is replaced by a FrameModel that shares one array of the baked parts. The first
 * wrapped state model is kept for current().
 */
package com.vallevan.colossalquarry.client.gantry;

import com.vallevan.colossalquarry.ModContent;

import java.util.Map;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Wiring for {@link FrameModel}: registers the frame part models and, after
 * baking, wraps every gantry-frame block state model and the block's item
 * model in a {@link FrameModel}.
 */
public final class FrameModels {
    /**
     * Order matches FrameModel's part constants, STRAIGHT through SINGLE, so index i here is part
     * i there.
     */
    public static final String[] FRAME_PARTS = {
            "frame_straight", "frame_joint", "frame_corner", "frame_post", "frame_foot", "frame_single",
    };

    /**
     * Written on model baking and read through current(); volatile makes the newest value visible
     * to other threads, and it stays null when no block-state model was found to wrap.
     */
    @Nullable
    private static volatile FrameModel current;

    private FrameModels() {}

    private static ModelResourceLocation loc(String part) {
        return ModelResourceLocation.standalone(ModContent.id("block/gantry/" + part));
    }

    public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
        for (String p : FRAME_PARTS) {
            event.register(loc(p));
        }
    }

    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        BakedModel missing = models.get(ModelBakery.MISSING_MODEL_VARIANT);
        // A part missing from the baked models is drawn as the missing model, so FrameModel never
        // indexes a null piece.
        BakedModel[] pieces = new BakedModel[FRAME_PARTS.length];
        for (int i = 0; i < FRAME_PARTS.length; i++) {
            BakedModel m = models.get(loc(FRAME_PARTS[i]));
            pieces[i] = m != null ? m : missing;
        }

        Block block = ModContent.GANTRY_FRAME.get();
        FrameModel first = null;
        // Each state gets its own FrameModel with its own rotation caches, and the same parts
        // array.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation mrl = BlockModelShaper.stateToModelLocation(state);
            BakedModel original = models.get(mrl);
            if (original == null) continue;
            FrameModel wrapped = new FrameModel(original, pieces);
            models.put(mrl, wrapped);
            if (first == null) {
                first = wrapped;
            }
        }
        // The item model is wrapped too, so an item with no shape data draws the STRAIGHT part.
        ModelResourceLocation inv = ModelResourceLocation.inventory(BuiltInRegistries.BLOCK.getKey(block));
        BakedModel item = models.get(inv);
        if (item != null) {
            models.put(inv, new FrameModel(item, pieces));
        }
        current = first;
    }

    /** Clears the {@link Tex} caches once model baking has completed. */
    public static void onBakingCompleted(ModelEvent.BakingCompleted event) {
        Tex.invalidateAll();
    }

    @Nullable
    public static FrameModel current() {
        return current;
    }
}
