// Stand-in for launchwrapper's IClassTransformer: the bytes of each game class pass through it.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
	byte[] transform(String name, String transformedName, byte[] basicClass);
}
