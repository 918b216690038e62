// Stand-in for Jade's IBlockComponentProvider: a tooltip provider for blocks.
package snownee.jade.api;

public interface IBlockComponentProvider extends IComponentProvider<BlockAccessor> {
}
