// Stand-in for Minecraft 1.21.1's DamageType: a kind of damage (death-message id and hunger cost). Scaling,
// effects and death-message types are left out.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
