// Stand-in for the Minecraft 1.20.2 client's Direction.
package net.minecraft.core;

/**
 * Has no constants, unlike Minecraft's Direction with its six faces.
 */
public enum Direction {
}
