// Stand-in for Jade's IPluginConfig: the player's Jade settings, handed to providers (the mod reads none).
package snownee.jade.api.config;

public interface IPluginConfig {
}
