// Stand-in for the Minecraft 1.20.2 client's BlockState: a named block that prints as the game prints it.
package net.minecraft.world.level.block.state;

public class BlockState {
	private final String name;
	
	public BlockState(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// Prints only the name, unlike Minecraft, which appends any block properties in brackets.
		return "Block{minecraft:" + this.name + "}";
	}
}
