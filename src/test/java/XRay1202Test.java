/*
 * Checks the ore rule on printed state strings: an ore with properties, a deepslate ore, stone,
 * and a property value that ends in _ore but has no brace after it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XRay1202Test {
	@Test
	public void drawsOresOnly() {
		assertEquals(true, XRay1202.shouldRenderFace("Block{minecraft:redstone_ore}[lit=false]"));
		assertEquals(true, XRay1202.shouldRenderFace("Block{minecraft:deepslate_diamond_ore}"));
		assertEquals(false, XRay1202.shouldRenderFace("Block{minecraft:stone}"));
		assertEquals(false, XRay1202.shouldRenderFace("Block{minecraft:ore_lamp}[power=_ore]"));
	}
}
