/*
 * Gets the Minecraft release of a client jar from the id in the jar's root version.json, trimmed
 * to its leading number. XRayTweaker tries it on each class path entry in turn, and the result
 * names the version class: 1.20.2 gives XRay1202.
 */
package net.belrivex.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MinecraftVersionDetector {
	/**
	 * Each supported version has a version class named XRay followed by the id without dots.
	 */
	public static final List<String> SUPPORTED_VERSIONS = Arrays.asList("1.20.2");
	
	/**
	 * Reads the "id" of the version.json at the root of a client jar. Any failure is an
	 * IOException, so callers can skip the jar.
	 */
	public static String detectVersionFromJar(File jar) throws IOException {
		// A missing file, or one that is not a zip, already fails here with an IOException, which
		// passes straight out.
		try (ZipFile zipFile = new ZipFile(jar)) {
			ZipEntry versionEntry = zipFile.getEntry("version.json");
			
			if (versionEntry == null) {
				throw new IOException("No version.json in " + jar);
			}
			
			try (InputStreamReader reader = new InputStreamReader(zipFile.getInputStream(versionEntry), "UTF-8")) {
				// Malformed JSON, or a top level that is not an object, throws a runtime exception
				// from Gson, which is turned into an IOException below.
				JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
				
				if (!json.has("id")) {
					throw new IOException("No id in the version.json of " + jar);
				}
				
				return normalizeVersion(json.get("id").getAsString());
			}
		} catch (RuntimeException e) {
			throw new IOException("Unreadable version.json in " + jar, e);
		}
	}
	
	/**
	 * Keeps the leading digits and dots of an id, so 1.20.2-pre1 becomes 1.20.2.
	 */
	public static String normalizeVersion(String id) {
		int end = 0;
		
		// Stops at the first character that is neither a digit nor a dot, so 23w31a gives 23.
		while (end < id.length() && (Character.isDigit(id.charAt(end)) || id.charAt(end) == '.')) {
			end++;
		}
		
		return id.substring(0, end);
	}
}
