/*
 * Reads the client's version from the class path, loads that version's targets through a reading
 * pass of XRayClassTransformer, and only then registers itself. Each game class defined after that
 * reaches transform with the target already known.
 */
package net.belrivex.loader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Starts XRay in the game: launchwrapper creates it from --tweakClass, and it registers itself
 * as the transformer of the game's classes.
 */
public class XRayTweaker implements ITweaker, IClassTransformer {
	@Override
	public void acceptOptions(List<String> args, File gameDir, File assetsDir, String profile) {
	}
	
	@Override
	public void injectIntoClassLoader(LaunchClassLoader classLoader) {
		String version = null;
		
		// The client jar is the class path entry holding a version.json.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				// The first entry that yields a version wins; jars or folders that fail are
				// skipped.
				version = MinecraftVersionDetector.detectVersionFromJar(new File(entry));
				break;
			} catch (IOException e) {}
		}
		
		if (version == null) {
			throw new IllegalStateException("No Minecraft client jar on the class path");
		}
		
		try {
			// ASM's ClassReader(String) finds the class file through the system class loader.
			// 1.20.2 becomes XRay1202, and a missing class is an IOException.
			ClassReader classReader = new ClassReader("XRay" + version.replaceAll("\\.", ""));
			classReader.accept(new XRayClassTransformer(null), 0);
		} catch (IOException e) {
			throw new IllegalStateException("XRay does not support Minecraft " + version, e);
		}
		
		classLoader.registerTransformer(XRayTweaker.class.getName());
	}
	
	@Override
	public String getLaunchTarget() {
		return "net.minecraft.client.main.Main";
	}
	
	@Override
	public String[] getLaunchArguments() {
		return new String[0];
	}
	
	@Override
	public byte[] transform(String name, String transformedName, byte[] basicClass) {
		// Every game class passes through here; only the target class is read and rewritten.
		if (!transformedName.replace('.', '/').equals(XRayClassTransformer.targetClass)) {
			return basicClass;
		}
		
		ClassReader classReader = new ClassReader(basicClass);
		// Handing the reader to the writer lets untouched methods be copied as they are. Flags 0
		// recompute nothing, which the new body allows for by stating its own maxima.
		ClassWriter classWriter = new ClassWriter(classReader, 0);
		classReader.accept(new XRayClassTransformer(classWriter), 0);
		
		return classWriter.toByteArray();
	}
}
