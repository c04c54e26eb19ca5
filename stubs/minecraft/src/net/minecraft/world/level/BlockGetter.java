// Stand-in for the Minecraft 1.20.2 client's BlockGetter.
package net.minecraft.world.level;

/**
 * Declares nothing, unlike Minecraft's BlockGetter, which reads block states by position.
 */
public interface BlockGetter {
}
