/*
 * Checks that the version comes from the client jar's version.json, that a jar without one and a
 * path that does not exist both end in an IOException, and that a pre-release suffix is trimmed.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class MinecraftVersionDetectorTest {
	@Test
	public void detectsVersionFromTheJarsVersionJson() throws Exception {
		assertEquals("1.20.2", MinecraftVersionDetector.detectVersionFromJar(new File("target/minecraft-1.20.2.jar")));
		
		// The launchwrapper jar has no version.json, and the last file does not exist.
		for (String jar : new String[] { "target/classes/lib/launchwrapperdlb-2.4.jar", "target/missing.jar" }) {
			try {
				MinecraftVersionDetector.detectVersionFromJar(new File(jar));
				// fail throws an AssertionError, which the IOException catch does not swallow.
				fail(jar);
			} catch (IOException expected) {}
		}
	}
	
	@Test
	public void normalizesToTheLeadingReleaseNumber() {
		assertEquals("1.20.2", MinecraftVersionDetector.normalizeVersion("1.20.2-pre1"));
		assertEquals("1.20.2", MinecraftVersionDetector.normalizeVersion("1.20.2"));
	}
}
