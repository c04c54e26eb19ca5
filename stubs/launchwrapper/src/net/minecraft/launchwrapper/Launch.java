// Stand-in for launchwrapper's Launch: starts the game through one --tweakClass on a LaunchClassLoader
// over the class path.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps only the last --tweakClass and loads a null name when there is none, where launchwrapper
 * runs every tweaker given and falls back to its vanilla tweaker.
 */
public class Launch {
	public static void main(String[] args) throws Exception {
		List<String> gameArgs = new ArrayList<String>();
		String tweakClass = null;
		
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tweakClass") && i + 1 < args.length) {
				tweakClass = args[++i];
			} else {
				gameArgs.add(args[i]);
			}
		}
		
		String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] sources = new URL[classPath.length];
		
		for (int i = 0; i < classPath.length; i++) {
			sources[i] = new File(classPath[i]).toURI().toURL();
		}
		
		LaunchClassLoader classLoader = new LaunchClassLoader(sources);
		Thread.currentThread().setContextClassLoader(classLoader);
		
		ITweaker tweaker = (ITweaker) classLoader.loadClass(tweakClass).newInstance();
		String gameDir = option(gameArgs, "--gameDir");
		String assetsDir = option(gameArgs, "--assetsDir");
		tweaker.acceptOptions(gameArgs, gameDir == null ? null : new File(gameDir), assetsDir == null ? null : new File(assetsDir), option(gameArgs, "--version"));
		tweaker.injectIntoClassLoader(classLoader);
		gameArgs.addAll(Arrays.asList(tweaker.getLaunchArguments()));
		
		Class<?> target = Class.forName(tweaker.getLaunchTarget(), false, classLoader);
		target.getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(new String[0]));
	}
	
	private static String option(List<String> args, String name) {
		int index = args.indexOf(name);
		
		return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : null;
	}
}
