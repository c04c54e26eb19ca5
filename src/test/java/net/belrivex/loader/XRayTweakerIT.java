/*
 * Runs in a separate JVM, so the class path holds just these three jars and the transformer's
 * static targets start unset.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class XRayTweakerIT {
	/**
	 * Starts the client stand-in as an installed profile does: Launch from the launchwrapper
	 * stand-in, with XRayTweaker from the packaged jar.
	 */
	@Test
	public void gameDrawsOreFacesOnly() throws Exception {
		// detectVersionFromJar fails on the launchwrapper jar and moves on; the loop stops at the
		// first jar that holds a version.json.
		String classPath = "target/xray-74-1202.jar" + File.pathSeparator + "target/classes/lib/launchwrapperdlb-2.4.jar" + File.pathSeparator + "target/minecraft-1.20.2.jar";
		Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "net.minecraft.launchwrapper.Launch", "--tweakClass", "net.belrivex.loader.XRayTweaker").redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try (InputStream input = game.getInputStream()) {
			byte[] buffer = new byte[8192];
			int byteCount;
			
			// Output is drained before waitFor, so the child cannot block on a full pipe.
			while ((byteCount = input.read(buffer)) != -1) {
				output.write(buffer, 0, byteCount);
			}
		}
		
		assertEquals(0, game.waitFor());
		// %n matches the line separator that println uses in the child.
		assertEquals(String.format("stone: hidden%ndirt: hidden%ndiamond_ore: drawn%niron_ore: drawn%n"), output.toString("UTF-8"));
	}
}
