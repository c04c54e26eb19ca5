// Stand-in for the Minecraft 1.20.2 client's Block: draws every face, as it does without XRay.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
	/**
	 * Always true, ignoring every argument, unlike Minecraft, which culls faces hidden by an
	 * occluding neighbour.
	 */
	public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
		return true;
	}
}
