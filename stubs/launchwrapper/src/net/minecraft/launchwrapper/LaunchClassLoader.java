// Stand-in for launchwrapper's LaunchClassLoader: defines the game's classes itself, passing their
// bytes through each registered transformer.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes each class name as both name and transformedName, with no renaming step, and takes a
 * fixed package list from the parent, where launchwrapper's list grows through
 * addClassLoaderExclusion.
 */
public class LaunchClassLoader extends URLClassLoader {
	// The JDK, launchwrapper and the transformer's own classes come from the parent.
	private static final String[] PARENT_PACKAGES = { "java.", "javax.", "sun.", "net.minecraft.launchwrapper.", "net.belrivex.loader.", "org.objectweb.asm." };
	
	private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
	
	public LaunchClassLoader(URL[] sources) {
		super(sources, LaunchClassLoader.class.getClassLoader());
	}
	
	public void registerTransformer(String transformerClassName) {
		try {
			this.transformers.add((IClassTransformer) this.loadClass(transformerClassName).newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Unable to create the transformer " + transformerClassName, e);
		}
	}
	
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		for (String prefix : PARENT_PACKAGES) {
			if (name.startsWith(prefix)) {
				return super.loadClass(name, resolve);
			}
		}
		
		synchronized (this.getClassLoadingLock(name)) {
			Class<?> loadedClass = this.findLoadedClass(name);
			
			if (loadedClass != null) {
				return loadedClass;
			}
			
			URL resource = this.findResource(name.replace('.', '/') + ".class");
			
			// Not on the class path, so one of the JDK's own
			if (resource == null) {
				return super.loadClass(name, resolve);
			}
			
			try (InputStream input = resource.openStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int byteCount;
				
				while ((byteCount = input.read(buffer)) != -1) {
					bytes.write(buffer, 0, byteCount);
				}
				
				byte[] classBytes = bytes.toByteArray();
				
				for (IClassTransformer transformer : this.transformers) {
					classBytes = transformer.transform(name, name, classBytes);
				}
				
				return this.defineClass(name, classBytes, 0, classBytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
