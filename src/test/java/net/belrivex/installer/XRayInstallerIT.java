/*
 * Runs XRayInstaller.main end to end against a home folder built per test. Each test writes
 * version JSONs, jars and other launchers' settings, picks an entry in the profile combo box, and
 * answers each modal JOptionPane from the test thread. It then reads back what was written under
 * .minecraft and the other launchers' folders. Clicks are queued on the event thread so that a
 * modal dialog can block there while pane() polls for it; every wait stops after 200 tries of 50
 * ms.
 */
package net.belrivex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs the installer as main() starts it, against the packaged jar, with user.home in a
 * temporary folder, and answers its dialogs.
 */
public class XRayInstallerIT {
	private static final Integer OK = JOptionPane.OK_OPTION;
	/**
	 * Game arguments that mark a version as an XRay profile. Each use follows them with more
	 * fields, hence the trailing comma.
	 */
	private static final String XRAY_ARGS = "\"arguments\":{\"game\":[\"--tweakClass\",\"net.belrivex.loader.XRayTweaker\"]},";
	
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	
	private File mc;
	
	@Before
	public void setUp() throws Exception {
		// Set before main starts, so every path the installer reads and writes here lies inside
		// the temporary folder.
		System.setProperty("user.home", this.home.getRoot().getPath());
		this.mc = new File(this.home.getRoot(), ".minecraft");
		// Both launcher profile files start empty, so the one profile that assertRegistered later
		// finds in each must be the installer's.
		this.write("launcher_profiles.json", "{\"profiles\":{}}");
		this.write("launcher_profiles_microsoft_store.json", "{\"profiles\":{}}");
	}
	
	@After
	public void tearDown() throws Exception {
		// Windows are disposed on the event thread so that a frame left from this test cannot be
		// taken by start() in the next one.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}
	
	@Test
	public void listsSupportedProfilesAndMarksXRayOnes() throws Exception {
		// Expected in the list below: profiles that inherit 1.20.2 directly or through another
		// profile, and an XRay profile.
		this.version("fabric-1.20.2", "\"inheritsFrom\":\"1.20.2\"");
		this.version("fabric-child", "\"inheritsFrom\":\"fabric-1.20.2\"");
		this.version("1.20.2-XRay", XRAY_ARGS + "\"inheritsFrom\":\"1.20.2\"");
		// Expected to be left out: the 1.19.4 version, the jar without a version.json, and the
		// ATLauncher instance on 1.19.4. custom is kept because its jar is a real 1.20.2 client.
		this.version("1.19.4", "\"jar\":\"1.19.4\"");
		this.version("custom", "\"jar\":\"custom\"");
		Files.copy(new File("target/minecraft-1.20.2.jar").toPath(), new File(this.mc, "versions/custom/custom.jar").toPath());
		this.version("nojar", "\"jar\":\"nojar\"");
		this.jar(new File(this.mc, "versions/nojar/nojar.jar"), null);
		// A Technic pack is listed by the displayName in its cache.json, and an ATLauncher
		// instance by its name, each with a bracketed launcher prefix.
		File pack = new File(this.home.getRoot(), ".technic/modpacks/pack");
		// write() paths are relative to .minecraft, so ../ reaches the home folder.
		this.write("../.technic/settings.json", "{}");
		this.write("../.technic/assets/packs/pack/cache.json", "{\"displayName\":\"My Pack\"}");
		new File(pack, "bin").mkdirs();
		Files.copy(new File("target/minecraft-1.20.2.jar").toPath(), new File(pack, "bin/minecraft.jar").toPath());
		// atlauncher.conf gives the ATLauncher folder with forward slashes, on Windows too.
		this.write("../.atlauncher/atlauncher.conf", "location=" + new File(this.home.getRoot(), "atl").getPath().replace('\\', '/'));
		this.write("../atl/instances/one/instance.json", "{\"name\":\"One\",\"minecraftVersion\":\"1.20.2\"}");
		this.write("../atl/instances/old/instance.json", "{\"name\":\"Old\",\"minecraftVersion\":\"1.19.4\"}");
		
		JFrame frame = this.start();
		JComboBox box = this.find(frame, JComboBox.class).get(0);
		List<String> items = new ArrayList<String>();
		
		for (int i = 0; i < box.getItemCount(); i++) {
			items.add(box.getItemAt(i).toString());
		}
		
		// Expected in plain character order, where digits come before brackets and brackets before
		// lowercase letters.
		assertEquals(Arrays.asList("1.20.2", "1.20.2-XRay", "[ATL] One", "[Technic] My Pack", "custom", "fabric-1.20.2", "fabric-child"), items);
		assertEquals("XRay v74-1202", frame.getTitle());
		assertNotNull(frame.getIconImage());
		// Enabled here, where an XRay profile exists, and disabled in
		// installsNewProfileFromPlainVersion, where none does.
		assertTrue(this.button(frame, "Update all").isEnabled());
		this.select(frame, "1.20.2-XRay");
		// The default button reads Update on a profile that already has XRay, and Install
		// otherwise.
		assertEquals("Update", frame.getRootPane().getDefaultButton().getText());
		this.select(frame, "fabric-1.20.2");
		assertEquals("Install", frame.getRootPane().getDefaultButton().getText());
	}
	
	@Test
	public void installsNewProfileFromPlainVersion() throws Exception {
		// An older launchwrapperdlb jar that the install must remove, leaving its folder empty.
		this.write("libraries/net/belrivex/launchwrapperdlb/2.3/launchwrapperdlb-2.3.jar", "old");
		JFrame frame = this.start();
		assertFalse(this.button(frame, "Update all").isEnabled());
		this.install(frame, "1.20.2");
		// The name prompt proposes the source name with -XRay appended.
		assertEquals("1.20.2-XRay", this.pane().getInitialSelectionValue());
		// An empty name brings an error dialog, then the same prompt again with its proposal.
		this.answer(OK, "");
		assertEquals("Your new profile name cannot be empty.", this.answer(OK, null));
		assertEquals("1.20.2-XRay", this.pane().getInitialSelectionValue());
		this.answer(OK, "Mine");
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		
		JsonObject json = this.json("versions/Mine/Mine.json");
		assertEquals("1.20.2", json.get("inheritsFrom").getAsString());
		assertEquals("[\"--tweakClass\",\"net.belrivex.loader.XRayTweaker\"]", json.getAsJsonObject("arguments").get("game").toString());
		// A new profile gets the XRay library and then launchwrapperdlb 2.4, in that order.
		assertEquals("[{\"name\":\"net.belrivex:xray:74-1202\"},{\"name\":\"net.belrivex:launchwrapperdlb:2.4\"}]", json.get("libraries").toString());
		// The library jar itself names XRayTweaker in its TweakClass manifest attribute.
		assertEquals("net.belrivex.loader.XRayTweaker", new JarFile(new File(this.mc, "libraries/net/belrivex/xray/74-1202/xray-74-1202.jar")).getManifest().getMainAttributes().getValue("TweakClass"));
		assertNotNull(new JarFile(new File(this.mc, "libraries/net/belrivex/launchwrapperdlb/2.4/launchwrapperdlb-2.4.jar")).getEntry("net/minecraft/launchwrapper/Launch.class"));
		// list() gives null for a missing folder, so this also checks that the 2.3 folder is kept
		// and only emptied.
		assertFalse(new File(this.mc, "libraries/net/belrivex/launchwrapperdlb/2.3").list().length > 0);
		this.assertRegistered("Mine");
	}
	
	@Test
	public void refusesTheSourceNameAndAsksBeforeOverwriting() throws Exception {
		this.version("taken", "\"inheritsFrom\":\"1.20.2\"");
		JFrame frame = this.start();
		this.install(frame, "1.20.2");
		// Naming the new profile after its source is refused with an error.
		this.answer(OK, "1.20.2");
		assertEquals("You must create a different profile than the one you are installing into.", this.answer(OK, null));
		// An existing name asks first: No brings the name prompt back, and Cancel ends the
		// install.
		this.answer(OK, "taken");
		assertTrue(this.answer(JOptionPane.NO_OPTION, null).contains("already exists"));
		this.answer(OK, "taken");
		assertTrue(this.answer(JOptionPane.CANCEL_OPTION, null).contains("already exists"));
		
		// Cancel leaves everything as it was and the window open.
		Thread.sleep(500);
		assertEquals(null, this.dialog());
		assertTrue(frame.isShowing());
		// Neither the existing profile nor the libraries folder may change after Cancel.
		assertFalse(this.json("versions/taken/taken.json").has("libraries"));
		assertFalse(new File(this.mc, "libraries").exists());
	}
	
	@Test
	public void installsIntoModdedVersionInPlace() throws Exception {
		// A modded profile that holds older XRay and launchwrapperdlb entries after its own
		// loader.
		this.version("fabric-1.20.2", "\"inheritsFrom\":\"1.20.2\",\"libraries\":[{\"name\":\"net.fabricmc:fabric-loader:0.14.22\"},{\"name\":\"net.belrivex:xray:73-1202\"},{\"name\":\"net.belrivex:launchwrapperdlb:2.3\"}]");
		JFrame frame = this.start();
		this.install(frame, "fabric-1.20.2");
		// An option dialog answered with the text of its button rather than an index.
		this.answer("Install into fabric-1.20.2", null);
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		
		JsonObject json = this.json("versions/fabric-1.20.2/fabric-1.20.2.json");
		// The old entries are replaced where they stood, so the loader keeps its place before
		// them.
		assertEquals("[{\"name\":\"net.fabricmc:fabric-loader:0.14.22\"},{\"name\":\"net.belrivex:xray:74-1202\"},{\"name\":\"net.belrivex:launchwrapperdlb:2.4\"}]", json.get("libraries").toString());
		// Compared as parsed dates, so only the instant has to survive the rewrite, not the exact
		// string.
		assertEquals(XRayInstaller.Utils.parseDate("2023-09-20T09:00:00+00:00"), XRayInstaller.Utils.parseDate(json.get("releaseTime").getAsString()));
		this.assertRegistered("fabric-1.20.2");
	}
	
	@Test
	public void patchesLabyModClientJar() throws Exception {
		// A LabyMod profile with its own client jar is patched into a new -XRay profile rather
		// than edited in place.
		this.version("LabyMod-4-1.20.2", "\"inheritsFrom\":\"1.20.2\",\"libraries\":[{\"name\":\"net.labymod:core:4\"},{\"name\":\"net.belrivex:xray:73-1202\"}]");
		Files.copy(new File("target/minecraft-1.20.2.jar").toPath(), new File(this.mc, "versions/LabyMod-4-1.20.2/LabyMod-4-1.20.2.jar").toPath());
		JFrame frame = this.start();
		this.install(frame, "LabyMod-4-1.20.2");
		// OK with no input accepts the proposed name.
		this.answer(OK, null);
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		
		File patched = new File(this.mc, "versions/LabyMod-4-1.20.2-XRay/LabyMod-4-1.20.2-XRay.jar");
		JarFile patchedJar = new JarFile(patched);
		// The patched jar is expected to have no manifest but to keep the client's version.json.
		assertEquals(null, patchedJar.getEntry("META-INF/MANIFEST.MF"));
		assertNotNull(patchedJar.getEntry("version.json"));
		patchedJar.close();
		
		// XRay1202 comes from the packaged jar on the test's class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { patched.toURI().toURL() }, this.getClass().getClassLoader())) {
			Class<?> state = loader.loadClass("net.minecraft.world.level.block.state.BlockState");
			Method shouldRenderFace = loader.loadClass("net.minecraft.world.level.block.Block").getDeclaredMethods()[0];
			// The patched method is static and reads only the state, so the other four arguments
			// may be null.
			assertEquals(true, shouldRenderFace.invoke(null, state.getConstructor(String.class).newInstance("diamond_ore"), null, null, null, null));
			assertEquals(false, shouldRenderFace.invoke(null, state.getConstructor(String.class).newInstance("stone"), null, null, null, null));
		}
		
		JsonObject json = this.json("versions/LabyMod-4-1.20.2-XRay/LabyMod-4-1.20.2-XRay.json");
		assertEquals("LabyMod-4-1.20.2-XRay", json.get("id").getAsString());
		// Unlike the Fabric profile, no launchwrapperdlb entry is expected here; only the XRay
		// library moves to 74-1202.
		assertEquals("[{\"name\":\"net.labymod:core:4\"},{\"name\":\"net.belrivex:xray:74-1202\"}]", json.get("libraries").toString());
		this.assertRegistered("LabyMod-4-1.20.2-XRay");
	}
	
	@Test
	public void installsIntoModsFoldersReplacingOldJars() throws Exception {
		// A Forge profile with its own tweak class gets XRay as xray-74-1202.jar in
		// .minecraft/mods.
		this.version("forge-1.20.2", "\"inheritsFrom\":\"1.20.2\",\"arguments\":{\"game\":[\"--tweakClass\",\"net.minecraftforge.fml.common.launcher.FMLTweaker\"]}");
		this.write("../.atlauncher/atlauncher.conf", "location=" + new File(this.home.getRoot(), "atl").getPath().replace('\\', '/'));
		this.write("../atl/instances/one/instance.json", "{\"name\":\"One\",\"minecraftVersion\":\"1.20.2\"}");
		// An old XRay jar recognised by its TweakClass attribute, not by its file name; only the
		// new jar may remain afterwards.
		File oldJar = new File(this.home.getRoot(), "atl/instances/one/mods/xray-73.jar");
		this.jar(oldJar, "net.belrivex.loader.XRayTweaker");
		JFrame frame = this.start();
		this.install(frame, "forge-1.20.2");
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		assertTrue(new File(this.mc, "mods/xray-74-1202.jar").isFile());
		
		// A fresh installer window sees the mods jar and offers Update for the Forge profile.
		frame = this.start();
		this.select(frame, "forge-1.20.2");
		assertEquals("Update", frame.getRootPane().getDefaultButton().getText());
		// The ATLauncher instance takes the same route into its own mods folder.
		this.install(frame, "[ATL] One");
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		assertEquals(Arrays.asList("xray-74-1202.jar"), Arrays.asList(oldJar.getParentFile().list()));
	}
	
	@Test
	public void updateAsksWhetherToUpdateAll() throws Exception {
		this.version("a-XRay", XRAY_ARGS + "\"inheritsFrom\":\"1.20.2\",\"libraries\":[{\"name\":\"net.belrivex:xray:73-1202\"}]");
		this.version("b-XRay", XRAY_ARGS + "\"inheritsFrom\":\"1.20.2\",\"libraries\":[{\"name\":\"net.belrivex:xray:73-1202\"}]");
		JFrame frame = this.start();
		this.install(frame, "a-XRay");
		// With two XRay profiles, Update asks first, and Cancel leaves both at 73-1202.
		assertEquals("It appears you have XRay installed in more than one profile.\nWould you like to update all XRay profiles?", this.answer(JOptionPane.CANCEL_OPTION, null));
		Thread.sleep(500);
		assertEquals(null, this.dialog());
		assertTrue(this.json("versions/a-XRay/a-XRay.json").get("libraries").toString().contains("73-1202"));
		
		this.click(frame.getRootPane().getDefaultButton());
		// No updates only the selected profile.
		this.answer(JOptionPane.NO_OPTION, null);
		assertEquals("XRay has been installed/updated successfully!", this.answer(OK, null));
		assertTrue(this.json("versions/a-XRay/a-XRay.json").get("libraries").toString().contains("74-1202"));
		assertTrue(this.json("versions/b-XRay/b-XRay.json").get("libraries").toString().contains("73-1202"));
	}
	
	@Test
	public void updateAllUpdatesEveryXRayProfile() throws Exception {
		this.version("a-XRay", XRAY_ARGS + "\"inheritsFrom\":\"1.20.2\",\"libraries\":[{\"name\":\"net.belrivex:xray:73-1202\"}]");
		this.version("fabric-1.20.2", "\"inheritsFrom\":\"1.20.2\",\"libraries\":[]");
		this.version("forge-1.20.2", "\"inheritsFrom\":\"1.20.2\",\"arguments\":{\"game\":[\"--tweakClass\",\"net.minecraftforge.fml.common.launcher.FMLTweaker\"]}");
		// An old XRay jar in a per-version mods folder, expected to be replaced by the new one.
		this.jar(new File(this.mc, "mods/1.20.2/xray-73.jar"), "net.belrivex.loader.XRayTweaker");
		JFrame frame = this.start();
		// Update all is expected to change only profiles that already have XRay, so the Fabric
		// profile's empty libraries stay empty.
		this.click(this.button(frame, "Update all"));
		assertEquals("XRay has been updated successfully!", this.answer(OK, null));
		assertTrue(this.json("versions/a-XRay/a-XRay.json").get("libraries").toString().contains("74-1202"));
		assertEquals("[]", this.json("versions/fabric-1.20.2/fabric-1.20.2.json").get("libraries").toString());
		assertEquals(Arrays.asList("xray-74-1202.jar"), Arrays.asList(new File(this.mc, "mods/1.20.2").list()));
	}
	
	private void version(String id, String fields) throws Exception {
		// Every version JSON gets an id and a fixed releaseTime. fields must be JSON members
		// without a trailing comma.
		this.write("versions/" + id + "/" + id + ".json", "{\"id\":\"" + id + "\",\"releaseTime\":\"2023-09-20T09:00:00+00:00\"," + fields + "}");
	}
	
	private void write(String path, String text) throws Exception {
		File file = new File(this.mc, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
	
	private JsonObject json(String path) throws Exception {
		return new JsonParser().parse(new String(Files.readAllBytes(new File(this.mc, path).toPath()), "UTF-8")).getAsJsonObject();
	}
	
	private void jar(File file, String tweakClass) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		
		if (tweakClass != null) {
			manifest.getMainAttributes().putValue("TweakClass", tweakClass);
		}
		
		file.getParentFile().mkdirs();
		// Closing at once leaves a jar that holds only its manifest.
		new JarOutputStream(new FileOutputStream(file), manifest).close();
	}
	
	private void assertRegistered(String versionId) throws Exception {
		for (String file : new String[] { "launcher_profiles.json", "launcher_profiles_microsoft_store.json" }) {
			// Takes the first profile of each file, which is the only one, since setUp wrote both
			// empty.
			JsonObject profile = this.json(file).getAsJsonObject("profiles").entrySet().iterator().next().getValue().getAsJsonObject();
			assertEquals(versionId, profile.get("lastVersionId").getAsString());
			assertEquals("custom", profile.get("type").getAsString());
		}
	}
	
	private JFrame start() throws Exception {
		// Windows open before main are ignored, so a frame left from an earlier start in the same
		// test is not returned.
		List<Window> closing = Arrays.asList(Window.getWindows());
		XRayInstaller.main(new String[0]);
		
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				// An enabled default button is taken as the sign that the window has finished
				// loading its profiles.
				if (window instanceof JFrame && !closing.contains(window) && window.isShowing() && ((JFrame) window).getRootPane().getDefaultButton().isEnabled()) {
					return (JFrame) window;
				}
			}
			
			Thread.sleep(50);
		}
		
		throw new AssertionError("The installer window did not load");
	}
	
	private void select(JFrame frame, String item) throws Exception {
		JComboBox box = this.find(frame, JComboBox.class).get(0);
		
		for (int i = 0; i < box.getItemCount(); i++) {
			if (box.getItemAt(i).toString().equals(item)) {
				final int index = i;
				// invokeAndWait returns only after the selection listeners have run, so the button
				// text is current when it is read.
				SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(index));
				return;
			}
		}
		
		throw new AssertionError(item + " is not listed");
	}
	
	private void install(JFrame frame, String item) throws Exception {
		this.select(frame, item);
		this.click(frame.getRootPane().getDefaultButton());
	}
	
	// The listeners open modal dialogs, so the click must not wait for them.
	private void click(JButton button) {
		SwingUtilities.invokeLater(() -> button.doClick());
	}
	
	private JButton button(JFrame frame, String text) {
		for (JButton button : this.find(frame, JButton.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		
		throw new AssertionError("No button " + text);
	}
	
	/**
	 * Walks the component tree depth first, in layout order, without looking inside a component
	 * that already matches.
	 */
	private <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(this.find((Container) component, type));
			}
		}
		
		return found;
	}
	
	/**
	 * Returns the first showing JDialog, or null when no dialog is open.
	 */
	private JDialog dialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		
		return null;
	}
	
	private JOptionPane pane() throws Exception {
		for (int i = 0; i < 200; i++) {
			JDialog dialog = this.dialog();
			
			if (dialog != null) {
				return this.find(dialog.getContentPane(), JOptionPane.class).get(0);
			}
			
			Thread.sleep(50);
		}
		
		throw new AssertionError("No dialog opened");
	}
	
	/**
	 * Waits for the next dialog, gives it the input and the answer, and returns its message.
	 */
	private String answer(Object value, String input) throws Exception {
		JOptionPane pane = this.pane();
		SwingUtilities.invokeAndWait(() -> {
			// An input prompt without an input value reads as cancelled. A given input is typed
			// in, and null accepts the proposed value.
			if (input != null) {
				pane.setInputValue(input);
			} else if (pane.getWantsInput()) {
				pane.setInputValue(pane.getInitialSelectionValue());
			}
			
			// Setting the value closes the modal dialog and becomes the result that its show
			// method returns.
			pane.setValue(value);
		});
		
		return pane.getMessage().toString();
	}
}
