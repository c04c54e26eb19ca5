// Stand-in for the Minecraft 1.20.2 client's BlockPos.
package net.minecraft.core;

/**
 * Empty here, unlike Minecraft's BlockPos, which holds x, y and z coordinates.
 */
public class BlockPos {
}
