/*
 * Wraps the gantry-frame block model so that each block draws one of six part models, picked from
 * which of its six neighbours are also frame. getModelData works out a shape code from the
 * neighbours and stores it in the block's model data. getQuads reads that code back through pick
 * and returns the part's own quads when no turn is needed. Otherwise it rotates the part's quads
 * about the block centre through turn and turnQuad and caches the culled and unculled results in
 * two concurrent maps. Item, render-type and particle queries without a shape fall back to the
 * STRAIGHT part.
 */
package com.vallevan.colossalquarry.client.gantry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevan.colossalquarry.ModContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Baked-model wrapper that draws each gantry-frame block as one of six part
 * models — straight, joint, corner, post, foot and single — chosen from its
 * frame neighbours and turned about the vertical axis as needed. Turned
 * quads are cached per part and rotation.
 */
public final class FrameModel extends BakedModelWrapper<BakedModel> {
    /**
     * Indices into pieces, in the same order as FrameModels.FRAME_PARTS; a shape code is one of
     * these times four plus a turn count from 0 to 3.
     */
    public static final int STRAIGHT = 0;
    public static final int JOINT = 1;
    public static final int CORNER = 2;
    public static final int POST = 3;
    public static final int FOOT = 4;
    public static final int SINGLE = 5;

    /** Part index in the bits above the low two, quarter turns about Y in the low two. */
    private static final ModelProperty<Integer> SHAPE = new ModelProperty<>();

    // Every cull face, then null for the unculled quads.
    private static final Direction[] SIDES_AND_NULL =
            {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
                    Direction.WEST, Direction.EAST, null};

    /**
     * Shared by reference with every other FrameModel built in the same baking pass, and never
     * written here.
     */
    private final BakedModel[] pieces; // indexed by the part constants
    /**
     * Keys are the part index shifted left eight bits, or'd with the rotation's ordinal;
     * ConcurrentHashMap.computeIfAbsent builds each entry once, even when chunk meshes are built
     * on several threads.
     */
    private final Map<Long, Map<Direction, List<BakedQuad>>> turned = new ConcurrentHashMap<>();
    private final Map<Long, List<BakedQuad>> turnedUnculled = new ConcurrentHashMap<>();

    public FrameModel(BakedModel original, BakedModel[] pieces) {
        super(original);
        this.pieces = pieces;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        // Worked out per position, so a block's shape changes whenever a neighbouring frame
        // appears or goes; getQuads and getRenderTypes decode it through pick.
        return modelData.derive()
                .with(SHAPE, frameShape(level, pos))
                .build();
    }

    private static boolean frameAt(BlockAndTintGetter level, BlockPos pos) {
        return level.getBlockState(pos).is(ModContent.GANTRY_FRAME.get());
    }

    /** Shape code for the frame at {@code pos}: part index times four plus quarter turns. */
    public static int frameShape(BlockAndTintGetter level, BlockPos pos) {
        boolean n = frameAt(level, pos.north());
        boolean s = frameAt(level, pos.south());
        boolean e = frameAt(level, pos.east());
        boolean w = frameAt(level, pos.west());
        boolean u = frameAt(level, pos.above());
        boolean d = frameAt(level, pos.below());

        // Runs through a block win over everything else; every fourth
        // block of a run is a joint.
        if (e && w) {
            // Example: x = 8 gives floorMod 0, so JOINT and code 4; x = -3 gives floorMod 1, so
            // STRAIGHT and code 0.
            return ((Math.floorMod(pos.getX(), 4) == 0 ? JOINT : STRAIGHT) * 4); // STRAIGHT or JOINT along x
        }
        if (n && s) {
            // Example: z = 4 gives JOINT turned once, code 5; any z not divisible by four gives
            // code 1.
            return ((Math.floorMod(pos.getZ(), 4) == 0 ? JOINT : STRAIGHT) * 4) + 1; // same, turned to lie along z
        }
        if ((e || w) && (n || s)) {
            // Reached only with one east-west and one north-south neighbour; e and s give code 8,
            // s and w give 9, w and n give 10, and n and e fall through to 11.
            int turn = e && s ? 0 : s && w ? 1 : w && n ? 2 : 3;
            return (CORNER * 4) + turn; // CORNER
        }
        if (e || w) {
            return 0; // STRAIGHT
        }
        if (n || s) {
            return 1; // STRAIGHT, rotated to lie along the z axis
        }
        // Only vertical neighbours are left here: frame above but not below gives FOOT (16),
        // neither gives SINGLE (20), and any frame below gives POST (12).
        if (u && !d) {
            return ((FOOT * 4) + 0); // FOOT
        }
        if (!u && !d) {
            return (SINGLE * 4) + 0; // SINGLE
        }
        return (POST * 4) + 0; // POST
    }

    private BakedModel pick(ModelData data, @Nullable BlockState state, BlockModelRotation[] rotOut, int[] piece) {
        Integer code = data.get(SHAPE);
        // With no shape in the data, a call without a state draws STRAIGHT unturned (code 0), and
        // a call with a state draws SINGLE (code 20).
        int c = code != null ? code : (state == null ? STRAIGHT : SINGLE * 4);
        // Example: code 9 gives turn 1, so a 90-degree rotation about Y, and 9 >> 2 = 2, the
        // CORNER part.
        int turn = c & 0b11;
        rotOut[0] = turn == 0 ? null : BlockModelRotation.by(0, turn * 90);
        piece[0] = c >> 2;
        return pieces[piece[0]];
    }

    /** The baked part model at the given part index. */
    public BakedModel piece(int index) {
        return pieces[index];
    }

    @Override
    public List<BakedQuad> getQuads(
            @Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data,
            @Nullable RenderType renderType
    ) {
        BlockModelRotation[] rot = new BlockModelRotation[1];
        int[] piece = new int[1];
        BakedModel m = pick(data, state, rot, piece);
        // An unturned part is drawn from its own model, so the rotation caches only ever hold
        // turned parts.
        if (rot[0] == null || rot[0] == BlockModelRotation.X0_Y0) {
            return m.getQuads(state, side, rand, ModelData.EMPTY, renderType);
        }
        // Example: CORNER turned once gives (2 << 8) | the ordinal of the 90-degree rotation;
        // ordinals stay below 256, so the part index and the rotation never overlap.
        long key = ((long) piece[0] << 8) | rot[0].ordinal();
        if (side == null) {
            // Unculled quads are cached on their own because withoutNull leaves them out of the
            // per-face map.
            return turnedUnculled.computeIfAbsent(key,
                    k -> turn(m, rot[0]).getOrDefault(null, List.of()));
        }
        // The whole per-face map for a key is built on the first culled request; later faces of
        // the same block read it, and a face with no quads gets an empty list.
        return turned.computeIfAbsent(key, k -> withoutNull(turn(m, rot[0]))).getOrDefault(side, List.of());
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    private static Map<Direction, List<BakedQuad>> withoutNull(Map<Direction, List<BakedQuad>> all) {
        EnumMap<Direction, List<BakedQuad>> out = new EnumMap<>(Direction.class);
        for (Map.Entry<Direction, List<BakedQuad>> e : all.entrySet()) {
            if (e.getKey() != null) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        // Render layers come from the chosen part, so parts whose layers differ stay correct.
        return pick(data, state, new BlockModelRotation[1], new int[1]).getRenderTypes(state, rand, ModelData.EMPTY);
    }

    @Override
    public List<RenderType> getRenderTypes(ItemStack itemStack, boolean fabulous) {
        return pieces[STRAIGHT].getRenderTypes(itemStack, fabulous);
    }

    @Override
    public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
        // Returning this makes item rendering call getQuads here, where the empty model data
        // resolves to the STRAIGHT part.
        return List.of(this);
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        // Only the original model's display transform is applied to the pose; returning this keeps
        // the frame's parts as the quad source.
        originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
        return this;
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        return pieces[STRAIGHT].getParticleIcon(ModelData.EMPTY);
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return getParticleIcon(ModelData.EMPTY);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return pieces[STRAIGHT].useAmbientOcclusion();
    }

    // --- rotation of baked quads (geometry, face assignments and cached normals) ---

    private static Map<Direction, List<BakedQuad>> turn(BakedModel m, BlockModelRotation r) {
        Matrix4f mat = r.getRotation().getMatrix();
        Map<Direction, List<BakedQuad>> out = new HashMap<>();
        // A fixed seed gives cached lists that don't depend on the caller's random source.
        RandomSource rand = RandomSource.create(42);
        for (Direction side : SIDES_AND_NULL) {
            List<BakedQuad> qs = m.getQuads(null, side, rand, ModelData.EMPTY, null);
            // The cull face turns with the geometry, so a quad is hidden by the neighbour it now
            // faces; unculled quads stay under null.
            Direction to = side == null ? null : Direction.rotate(mat, side);
            List<BakedQuad> list = out.computeIfAbsent(to, k -> new ArrayList<>());
            for (BakedQuad q : qs) {
                list.add(turnQuad(q, mat));
            }
        }
        return out;
    }

    private static BakedQuad turnQuad(BakedQuad q, Matrix4f mat) {
        int[] v = q.getVertices().clone();
        Vector4f pos = new Vector4f();
        Vector3f nrm = new Vector3f();
        for (int i = 0; i < 4; i++) {
            int o = i * IQuadTransformer.STRIDE + IQuadTransformer.POSITION;
            // Positions are shifted by 0.5 so the rotation pivots on the block centre rather than
            // its corner.
            pos.set(
                    Float.intBitsToFloat(v[o]) - 0.5f,
                    Float.intBitsToFloat(v[o + 1]) - 0.5f,
                    Float.intBitsToFloat(v[o + 2]) - 0.5f,
                    1f);
            mat.transform(pos);
            v[o] = Float.floatToRawIntBits(pos.x() + 0.5f);
            v[o + 1] = Float.floatToRawIntBits(pos.y() + 0.5f);
            v[o + 2] = Float.floatToRawIntBits(pos.z() + 0.5f);

            int no = i * IQuadTransformer.STRIDE + IQuadTransformer.NORMAL;
            int packed = v[no];
            // Each normal component is a signed byte over 127, for example 0x81 reads as -1.0; it
            // is rotated, renormalised and packed back, and the high byte is kept unchanged.
            if ((packed & 0xFFFFFF) != 0) { // only vertices with a packed normal
                nrm.set(((byte) (packed & 0xFF)) / 127f, ((byte) ((packed >> 8) & 0xFF)) / 127f, ((byte) ((packed >> 16) & 0xFF)) / 127f);
                mat.transformDirection(nrm);
                nrm.normalize();
                v[no] = (packed & 0xFF000000)
                        | ((Math.round(nrm.x() * 127) & 0xFF))
                        | ((Math.round(nrm.y() * 127) & 0xFF) << 8)
                        | ((Math.round(nrm.z() * 127) & 0xFF) << 16);
            }
        }
        // The quad's face is rotated with the same matrix, so face-based shading and lookups match
        // the new geometry.
        return new BakedQuad(v, q.getTintIndex(), Direction.rotate(mat, q.getDirection()),
                q.getSprite(), q.isShade(), q.hasAmbientOcclusion());
    }
}
