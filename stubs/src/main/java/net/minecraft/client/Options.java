// Stand-in for Minecraft 1.21.1's Options: the client settings the mod touches (hideGui).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
