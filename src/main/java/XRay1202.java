/**
 * The version class for Minecraft 1.20.2: the method XRayClassTransformer patches, by Mojang's
 * names, and the hook that the patched method asks.
 */
public final class XRay1202 {
	/**
	 * Read twice: XRayClassTransformer takes the three targets from this class file's constant
	 * values while XRayTweaker sets up, and the rewritten Block method calls shouldRenderFace,
	 * passing its BlockState as Object so that this class needs no game types.
	 */
	public static final String TARGET_CLASS = "net/minecraft/world/level/block/Block";
	public static final String TARGET_METHOD = "shouldRenderFace";
	public static final String TARGET_DESC = "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;)Z";
	
	/**
	 * Only ores are drawn. A state prints as Block{minecraft:diamond_ore}, with any properties in
	 * [...] after the brace, so an ore's name is the one ending in _ore before the brace.
	 */
	public static boolean shouldRenderFace(Object state) {
		// A null state prints as null, so it is hidden.
		return String.valueOf(state).contains("_ore}");
	}
}
