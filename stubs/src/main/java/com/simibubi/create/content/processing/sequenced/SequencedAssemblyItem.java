// Stand-in for Create's SequencedAssemblyItem: the transitional item of a sequenced-assembly recipe.
// Here a plain item; Create's progress bar and recipe lookup are left out.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.world.item.Item;

public class SequencedAssemblyItem extends Item {
    public SequencedAssemblyItem(Properties properties) { super(properties); }
}
