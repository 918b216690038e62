// Stand-in for DataFixerUpper's Type: a data-fixer type description. Only named (BlockEntityType's
// builder takes one, always null here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
