// Stand-in for the Minecraft 1.20.2 client's main class: prints whether a few blocks' faces are drawn.
package net.minecraft.client.main;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Main {
	public static void main(String[] args) {
		for (String name : new String[] { "stone", "dirt", "diamond_ore", "iron_ore" }) {
			boolean drawn = Block.shouldRenderFace(new BlockState(name), null, null, null, null);
			
			System.out.println(name + ": " + (drawn ? "drawn" : "hidden"));
		}
	}
}
