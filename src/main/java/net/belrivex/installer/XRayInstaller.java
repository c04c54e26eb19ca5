/*
 * A Swing installer that finds Minecraft versions and third-party launcher instances, then
 * installs or updates the XRay jar in the one the user picks. The constructor builds the window
 * and starts VersionLoader, which scans the game directory, Technic modpacks and ATLauncher
 * instances on a background thread; its done() fills the combo box with Version entries and
 * enables the buttons. The install handler sends each entry down one of four paths:
 * installNonStandard copies the jar into a mods folder; updateProfile rewrites the library list of
 * an existing version JSON; createNewProfile writes a new version JSON that inherits from the
 * chosen one; installIntoProfile copies the game jar with its classes transformed. New profiles
 * are then added to the launcher's profile files through registerProfile, and Utils supplies the
 * game directory, file listing, jar detection and date formats that all paths share.
 */
package net.belrivex.installer;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.belrivex.loader.MinecraftVersionDetector;
import net.belrivex.loader.XRayClassTransformer;

public class XRayInstaller {
	/**
	 * One parser shared by the static methods that read and rewrite JSON files; VersionLoader
	 * creates its own parsers instead.
	 */
	private static final JsonParser jsonParser = new JsonParser();
	
	public final JFrame frame;
	public final JComboBox profileComboBox = new JComboBox();
	public final JButton installButton = new JButton("Install");
	final JButton updateAllButton = new JButton("Update all");
	/**
	 * Count of listed entries whose isXrayed is true, recomputed in VersionLoader.done. Above one,
	 * choosing Update on an xrayed profile offers to update them all; at zero the Update all
	 * button stays disabled.
	 */
	public int xrayedProfileCount = 0;
	
	public XRayInstaller() {
		JPanel profilePanel = new JPanel(new GridLayout(0, 1, 0, 1));
		profilePanel.add(new JLabel("Select the profile you want to install XRay into:"));
		profilePanel.add(this.profileComboBox);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 2, 0));
		buttonPanel.add(this.updateAllButton);
		buttonPanel.add(this.installButton);
		
		JPanel contentPanel = new JPanel(new BorderLayout(0, 6));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 12, 12, 12));
		contentPanel.add(profilePanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		this.frame = new JFrame("XRay v74-1202");
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.frame.setLocationRelativeTo(null);
		this.frame.setResizable(false);
		this.frame.setAlwaysOnTop(true);
		this.frame.setIconImage(Toolkit.getDefaultToolkit().createImage(XRayInstaller.class.getResource("favicon.png")));
		this.frame.setContentPane(contentPanel);
		this.frame.getRootPane().setDefaultButton(this.installButton);
		
		// Both buttons stay disabled until the loader has replaced the placeholder String item
		// with Version entries, because the install handler casts the selection to Version.
		this.installButton.setEnabled(false);
		this.updateAllButton.setEnabled(false);
		this.profileComboBox.addItem("Loading profiles...");
		
		this.profileComboBox.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent src) {
				// Selection events can carry the placeholder String or null while the list is
				// being rebuilt, so only real Version entries update the button label.
				if (XRayInstaller.this.profileComboBox.getSelectedItem() instanceof Version) {
					Version selectedVersion = (Version) XRayInstaller.this.profileComboBox.getSelectedItem();
					
					XRayInstaller.this.installButton.setText(selectedVersion.isXrayed() ? "Update" : "Install");
				}
			}
		});
		
		this.installButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent src) {
				Version selectedVersion = (Version) XRayInstaller.this.profileComboBox.getSelectedItem();
				
				try {
					// Forge, LiteLoader, Technic and ATLauncher entries always take the jar-copy
					// path, whether or not they already contain XRay.
					if (selectedVersion.isNonStandardInstallation()) {
						installNonStandard(selectedVersion);
					} else {
						if (selectedVersion.isXrayed()) {
							// The prompt appears only when more than one profile is xrayed: Yes
							// updates every xrayed entry, No updates only this one, and Cancel or
							// closing the dialog returns without the success message.
							if (XRayInstaller.this.xrayedProfileCount > 1) {
								switch (JOptionPane.showConfirmDialog(XRayInstaller.this.frame, "It appears you have XRay installed in more than one profile.\nWould you like to update all XRay profiles?", "Update all?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
									case JOptionPane.YES_OPTION:
										XRayInstaller.this.updateAllProfiles();
										break;
										
									case JOptionPane.NO_OPTION:
										updateProfile(selectedVersion);
										break;
										
									default:
										return;
								}
							} else {
								updateProfile(selectedVersion);
							}
						} else {
							String[] optionNames;
							
							// An entry whose id equals its inherited id, such as the fixed
							// "1.20.2" entry, is a plain game version, so XRay always goes into a
							// new profile that inherits from it.
							if (selectedVersion.isVersionIdSameAsInherited()) {
								if (!XRayInstaller.this.createNewProfile(selectedVersion)) {
									return;
								}
							} else if (selectedVersion.getVersionId().toLowerCase().contains("labymod")) {
								if (!XRayInstaller.this.installIntoProfile(selectedVersion)) {
									return;
								}
							} else {
								optionNames = new String[] { "Create a new profile", "Install into " + selectedVersion.getVersionId(), "Cancel" };
								
								// showOptionDialog returns the index of the button pressed: 0 for
								// "Create a new profile" matches YES_OPTION, 1 for "Install into"
								// matches NO_OPTION, and 2 (Cancel) or -1 (closed) falls to
								// default.
								switch (JOptionPane.showOptionDialog(XRayInstaller.this.frame, "<html><p>Would you like to create a new profile for XRay, or install XRay directly into " + selectedVersion.getVersionId() + "?<p>If you choose to create a new profile, the existing profile will be left as is.</html>", XRayInstaller.this.frame.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, optionNames, null)) {
									case JOptionPane.YES_OPTION:
										if (!XRayInstaller.this.createNewProfile(selectedVersion)) {
											return;
										}
										
										break;
										
									case JOptionPane.NO_OPTION:
										// Installing directly rewrites the selected version's own
										// JSON, then adds a launcher profile named after that
										// version id.
										updateProfile(selectedVersion);
										
										registerProfile(selectedVersion.getVersionId());
										
										break;
										
									default:
										return;
								}
							}
						}
					}
					
					// Reached only when a branch finished without the user cancelling; the window
					// is then closed.
					JOptionPane.showMessageDialog(XRayInstaller.this.frame, "XRay has been installed/updated successfully!", XRayInstaller.this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
					
					XRayInstaller.this.frame.setVisible(false);
					XRayInstaller.this.frame.dispose();
				} catch (Throwable e) {
					e.printStackTrace();
					
					JOptionPane.showMessageDialog(XRayInstaller.this.frame, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		this.updateAllButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent src) {
				try {
					XRayInstaller.this.updateAllProfiles();
				
					JOptionPane.showMessageDialog(XRayInstaller.this.frame, "XRay has been updated successfully!", XRayInstaller.this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
					
					XRayInstaller.this.frame.setVisible(false);
					XRayInstaller.this.frame.dispose();
				} catch (Throwable e) {
					// A failure here is only shown in a dialog, and the window stays open.
					JOptionPane.showMessageDialog(XRayInstaller.this.frame, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// The scan runs off the event thread; VersionLoader.done then updates the components on
		// the event thread.
		new VersionLoader().execute();
	}

	/**
	 * Tell the Minecraft launcher about the new profile by registering it in launcher_profiles.json etc
	 */
	public static void registerProfile(String versionId) {
		addProfileToFile(versionId, "launcher_profiles.json");
		addProfileToFile(versionId, "launcher_profiles_microsoft_store.json");
	}

	private static void addProfileToFile(String versionId, String profileFile) {
		File file = new File(Utils.getMcDirectory(), profileFile);
		// The whole file is parsed and the reader closed before the same file is reopened for
		// writing, since FileOutputStream truncates it; the second close by try-with-resources has
		// no effect.
		try (InputStreamReader fileStream = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			JsonObject json = jsonParser.parse(fileStream).getAsJsonObject();
			fileStream.close();
			// Files without a "profiles" object are left untouched.
			if (!json.has("profiles")) return;

			JsonWriter writer = null;
			try {
				JsonObject profile = new JsonObject();
				profile.addProperty("name", versionId);
				profile.addProperty("type", "custom");
				profile.add("created", Utils.formatPreciseDate(new Date()));
				profile.addProperty("lastVersionId", versionId);
				// The profile id is an MD5 hash of the profile JSON
				byte[] idBytes = MessageDigest.getInstance("MD5").digest(profile.toString().getBytes("UTF-8"));
				StringBuilder idBuilder = new StringBuilder();
				for (byte b: idBytes) {
					idBuilder.append(String.format("%02x", b));
				}
				String id = idBuilder.toString();
				json.getAsJsonObject("profiles").add(id, profile);
				// The file is rewritten with the whole updated object, indented by two spaces.
				writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				writer.setIndent("  ");
				Streams.write(json, writer);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}

		} catch (Exception e) {}
	}

	/**
	 * Copies the running installer jar itself, located through its code source, to the library
	 * path that the Maven coordinate "net.belrivex:xray:74-1202" in the profile JSONs resolves to.
	 */
	private static void copyXRayLibrary(File directory) throws IOException {
		File file = new File(directory, "libraries/net/belrivex/xray/74-1202/xray-74-1202.jar");
		
		// An existing copy is deleted first; if the delete fails, for example because a running
		// game holds the file, the install stops with a readable message instead of a later write
		// error.
		if (file.isFile() && !file.delete()) {
			throw new IOException("Unable to delete the old XRay file: make sure Minecraft is not running.");
		}
		
		URL sourceLocation = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation();
		// The result of mkdirs is ignored; if the folders cannot be created, the FileOutputStream
		// below throws.
		file.getParentFile().mkdirs();
		
		try (ReadableByteChannel source = Channels.newChannel(sourceLocation.openStream())) {
			try (FileOutputStream writer = new FileOutputStream(file)) {
				// A count of Long.MAX_VALUE copies until the source stream ends.
				writer.getChannel().transferFrom(source, 0, Long.MAX_VALUE);
			}
		}
	}

	/**
	 * Extracts the launchwrapper jar bundled inside the installer into the path for
	 * "net.belrivex:launchwrapperdlb:2.4" and removes the 2.3 copy, which no profile written here
	 * references any more.
	 */
	private static void copyLaunchwrapperLibrary(File directory) throws IOException, URISyntaxException {
		final String libraryPath = "libraries/net/belrivex/launchwrapperdlb/2.4/launchwrapperdlb-2.4.jar";
		final String oldLibraryPath = "libraries/net/belrivex/launchwrapperdlb/2.3/launchwrapperdlb-2.3.jar";

		File destinationFile = new File(directory, libraryPath);
		File oldFile = new File(directory, oldLibraryPath);

		if (oldFile.isFile() && !oldFile.delete()) {
			throw new IOException("Unable to delete the launchwrapper file: make sure Minecraft is not running.");
		}

		// Extract launchwrapperdlb-2.4.jar from the running jar
		URL sourceLocation = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation();
		// This needs the code source to be a local jar file: toURI can throw URISyntaxException,
		// and ZipFile fails when the installer runs from a class directory.
		try (ZipFile jarFile = new ZipFile(new File(sourceLocation.toURI()))) {
			ZipEntry launchwrapperEntry = jarFile.getEntry("lib/launchwrapperdlb-2.4.jar");
			InputStream launchwrapperSource = jarFile.getInputStream(launchwrapperEntry);

			destinationFile.getParentFile().mkdirs();

			try (ReadableByteChannel source = Channels.newChannel(launchwrapperSource)) {
				// An existing 2.4 copy is simply overwritten by the FileOutputStream.
				try (FileOutputStream writer = new FileOutputStream(destinationFile)) {
					writer.getChannel().transferFrom(source, 0, Long.MAX_VALUE);
				}
			}
		}
	}

	/**
	 * Asks for a new profile name until it gets one it can use, or returns null when the user
	 * cancels. The field is pre-filled with "<id>-XRay" (for example "1.12.2-forge-XRay") and
	 * refilled with that default after an empty entry. A name equal to the source id, ignoring
	 * case, is rejected and shown again.
	 */
	private String promptProfileName(Version madeFromVersion) {
		String profileName = "";
		while (true) {
			if (profileName.isEmpty()) {
				profileName = madeFromVersion.getVersionId() + "-XRay";
			}

			profileName = (String) JOptionPane.showInputDialog(this.frame, "Enter a name for the new modded profile:", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE, null, null, profileName);

			if (profileName == null) return null;

			if (profileName.isEmpty()) {
				JOptionPane.showMessageDialog(this.frame, "Your new profile name cannot be empty.", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
			} else if (madeFromVersion.getVersionId().equalsIgnoreCase(profileName)) {
				JOptionPane.showMessageDialog(this.frame, "You must create a different profile than the one you are installing into.", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
			} else if (Utils.isVersionAlreadyExisting(profileName)) {
				int confirmOverwrite = JOptionPane.showConfirmDialog(this.frame, "<html><b>Warning: <u>" + profileName + "</u> already exists!</b><br>If you continue this will be overwritten.<p>Are you sure you want to continue?</html>", "Overwrite?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

				if (confirmOverwrite == JOptionPane.NO_OPTION) continue;
				if (confirmOverwrite == JOptionPane.CANCEL_OPTION) return null;
				return profileName;
			} else {
				break;
			}
		}
		
		return profileName;
	}
	
	/**
	 * Deletes every XRay jar found directly in the directory, then writes the installer jar there
	 * as xray-74-1202.jar unless fallbackInstall is true and nothing was found. With
	 * fallbackInstall true the folder is only updated if it already held a copy: an empty folder
	 * returns false and nothing is written.
	 */
	private static boolean installJarInto(File directory, boolean fallbackInstall) throws IOException {
		List found = Utils.findXrayJars(directory);
		
		Iterator i = found.iterator();
		
		while (i.hasNext()) {
			File file = (File) i.next();
			
			// Any old copy that cannot be deleted aborts the whole install, so a folder never ends
			// up holding two XRay jars.
			if (!file.delete()) {
				throw new IOException("Unable to delete old XRay file: make sure Minecraft is not running.");
			}
		}
		
		if (found.size() > 0 || !fallbackInstall) {
			URL sourceLocation = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation();
			File destination = new File(directory, "xray-" +  "74-1202" + ".jar");
			destination.getParentFile().mkdirs();
			
			try (ReadableByteChannel source = Channels.newChannel(sourceLocation.openStream())) {
				try (FileOutputStream writer = new FileOutputStream(destination)) {
					writer.getChannel().transferFrom(source, 0, Long.MAX_VALUE);
				}
			}

			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes exactly one fresh copy and replaces old copies in the neighbouring folder. When the
	 * directory is named after the game version (the LiteLoader mods/<version> case), the jar
	 * always goes there, and the parent folder is only updated if it already held a copy.
	 * Otherwise the mods/<version> subfolder is updated only if it held a copy; if it did, the
	 * main folder is also only updated, and if not, the jar is written into the main folder.
	 */
	public static void installNonStandard(Version version) throws IOException {
		if (version.isNonStandardDirectorySameAsInherited()) {
			if (installJarInto(version.getNonStandardDirectory(), false)) {
				installJarInto(version.getNonStandardDirectory().getParentFile(), true);
			}
		} else {
			boolean installed = installJarInto(new File(version.getNonStandardDirectory(), version.getInheritedVersionId()), true);
			installJarInto(version.getNonStandardDirectory(), installed);
		}
	}
	
	/**
	 * Writes a new version JSON that inherits from the chosen version and adds the XRay and
	 * launchwrapper libraries and the tweak-class game argument. Returns false, having written
	 * nothing, if the name prompt is cancelled.
	 */
	public boolean createNewProfile(Version madeFromVersion) throws IOException, URISyntaxException {
		String profileName = promptProfileName(madeFromVersion);
		
		if (profileName == null) {
			return false;
		}
		
		JsonObject profileJson = new JsonObject();
		JsonArray libraryList = new JsonArray();
		
		libraryList.add(createLibraryEntry("net.belrivex:xray:" + "74-1202"));
		libraryList.add(createLibraryEntry("net.belrivex:launchwrapperdlb:2.4"));

		// Only game versions whose ids start with "1.5" or "1.6" get the log4j 2.0-beta9 entries:
		// "1.6.4" matches, while "1.16.5" does not, because its text begins "1.1".
		if (madeFromVersion.getInheritedVersionId().startsWith("1.5") || madeFromVersion.getInheritedVersionId().startsWith("1.6")) {
			libraryList.add(createLibraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
			libraryList.add(createLibraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
		}
		
		profileJson.addProperty("id", profileName);
		profileJson.add("time", Utils.formatDate(new Date()));
		profileJson.add("releaseTime", Utils.formatDate(madeFromVersion.getReleaseTime()));
		profileJson.addProperty("type", "release");
		JsonArray gameArguments = new JsonArray();
		gameArguments.add("--tweakClass");
		gameArguments.add("net.belrivex.loader.XRayTweaker");
		JsonObject arguments = new JsonObject();
		arguments.add("game", gameArguments);
		profileJson.add("arguments", arguments);
		profileJson.add("libraries", libraryList);
		// The launch goes through the launchwrapper's Launch class, with the XRayTweaker passed as
		// the --tweakClass game argument.
		profileJson.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");
		profileJson.addProperty("minimumLauncherVersion", 21);
		// "jar" names the base game version whose jar is used, and "inheritsFrom" names the chosen
		// version whose JSON the launcher merges in.
		profileJson.addProperty("jar", madeFromVersion.getInheritedVersionId());
		profileJson.addProperty("inheritsFrom", madeFromVersion.getVersionId());
		
		// The libraries are copied before the JSON is written, so a locked old jar stops the
		// install before the new profile appears.
		copyXRayLibrary(Utils.getMcDirectory());
		copyLaunchwrapperLibrary(Utils.getMcDirectory());
		File profileJsonFile = new File(Utils.getMcDirectory(), "versions/" + profileName + "/" + profileName + ".json");
		profileJsonFile.getParentFile().mkdirs();
		
		try (JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(profileJsonFile), "UTF-8"))) {
			jsonWriter.setIndent("  ");
			Streams.write(profileJson, jsonWriter);
		}

		// The launcher profile is added last, once the version folder and its JSON exist.
		registerProfile(profileName);
		
		return true;
	}
	
	/**
	 * Rewrites an existing version JSON in place: it refreshes both times, swaps any XRay and
	 * launchwrapper entries for the current ones, adds missing log4j entries for 1.5 and 1.6, and
	 * copies both libraries again. Every library entry needs a "name" with at least two
	 * colon-separated parts, otherwise the exception propagates to the caller.
	 */
	public static void updateProfile(Version version) throws IOException, URISyntaxException {
		File profileJsonFile = new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".json");
		JsonObject profileJson;
		
		try (InputStreamReader jsonReader = new InputStreamReader(new FileInputStream(profileJsonFile), "UTF-8")) {
			profileJson = jsonParser.parse(jsonReader).getAsJsonObject();
		}
		
		profileJson.add("time", Utils.formatDate(new Date()));
		profileJson.add("releaseTime", Utils.formatDate(version.getReleaseTime()));
		
		JsonArray libraryList = profileJson.getAsJsonArray("libraries");
		boolean hasLog4j2core = false;
		boolean hasLog4j2api = false;
		
		for (int i = 0; i < libraryList.size(); i++) {
			JsonObject library = libraryList.get(i).getAsJsonObject();
			String[] parsedName = library.get("name").getAsString().split(":");
			
			if (parsedName[1].equalsIgnoreCase("launchwrapperdlb") || parsedName[1].equalsIgnoreCase("xray")) {
				// Stepping i back after a removal makes the next pass check the element that moved
				// into this slot. For [a, xray, launchwrapperdlb, b], both middle entries go and b
				// is still checked.
				libraryList.remove(i--);
			} else if (parsedName[1].equals("log4j-core")) {
				hasLog4j2core = true;
			} else if (parsedName[1].equals("log4j-api")) {
				hasLog4j2api = true;
			}
		}
		
		libraryList.add(createLibraryEntry("net.belrivex:xray:" + "74-1202"));
		libraryList.add(createLibraryEntry("net.belrivex:launchwrapperdlb:2.4"));

		if (version.getInheritedVersionId().startsWith("1.5") || version.getInheritedVersionId().startsWith("1.6")) {
			if (!hasLog4j2core) {
				libraryList.add(createLibraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
			}

			if (!hasLog4j2api) {
				libraryList.add(createLibraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
			}
		}

		copyXRayLibrary(Utils.getMcDirectory());
		copyLaunchwrapperLibrary(Utils.getMcDirectory());
		
		try (JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(profileJsonFile), "UTF-8"))) {
			jsonWriter.setIndent("  ");
			Streams.write(profileJson, jsonWriter);
		}
	}
	
	/**
	 * Makes a new profile from the chosen version by copying its game jar with every class passed
	 * through XRayClassTransformer, then saving the source JSON under the new id with the XRay
	 * library added. Returns false if the name prompt is cancelled.
	 */
	public boolean installIntoProfile(Version version) throws IOException {
		String newProfileName = promptProfileName(version);
		
		if (newProfileName == null) {
			return false;
		}
		
		copyXRayLibrary(Utils.getMcDirectory());

		JsonObject profileJson;
		
		try (InputStreamReader jsonReader = new InputStreamReader(new FileInputStream(new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".json")), "UTF-8")) {
			profileJson = jsonParser.parse(jsonReader).getAsJsonObject();
		}
		
		File source = new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".jar");
		File destination = new File(Utils.getMcDirectory(), "versions/" + newProfileName + "/" + newProfileName + ".jar");
		// The class name is "XRay" plus the normalized game version with its dots removed; a
		// normalized "1.8.9" would give "XRay189". ClassReader throws IOException when no such
		// class resource exists, which stops the install before any jar is written.
		ClassReader classReader = new ClassReader("XRay" + MinecraftVersionDetector.normalizeVersion(version.getInheritedVersionId()).replaceAll("\\.", "" ));
		classReader.accept(new XRayClassTransformer(null), 0);
		destination.getParentFile().mkdirs();
		
		try (JarInputStream reader = new JarInputStream(new FileInputStream(source))) {
			try (JarOutputStream writer = new JarOutputStream(new FileOutputStream(destination))) {
				ZipEntry entry;
				while ((entry = reader.getNextEntry()) != null) {
					// META-INF is dropped along with its manifest and any signature files, which
					// would not match the rewritten classes.
					if (entry.getName().startsWith("META-INF")) {
						// ignore
					} else {
						writer.putNextEntry(entry);
						
						if (entry.getName().endsWith(".class")) {
							// JarInputStream reports end of stream at the end of the current
							// entry, so this reader consumes exactly one class file.
							classReader = new ClassReader(reader);
							// Flag 0 means frames and maximums are not recomputed, and passing the
							// reader lets the writer copy unchanged parts as they are.
							ClassWriter classWriter = new ClassWriter(classReader, 0);
							classReader.accept(new XRayClassTransformer(classWriter), 0);
							writer.write(classWriter.toByteArray());
						} else {
							byte[] buffer = new byte[8192];
							int byteCount;
						
							while ((byteCount = reader.read(buffer)) != -1) {
								writer.write(buffer, 0, byteCount);
							}
						}
					}
				}
			}
		}
		
		// Everything else in the source JSON, including inheritsFrom and the arguments, is kept;
		// only the id and time change.
		profileJson.addProperty("id", newProfileName);
		profileJson.add("time", Utils.formatDate(new Date()));
		
		JsonArray libraryList = profileJson.getAsJsonArray("libraries");
		
		for (int i = 0; i < libraryList.size(); i++) {
			JsonObject library = libraryList.get(i).getAsJsonObject();
			String[] parsedName = library.get("name").getAsString().split(":");
			
			// Only old XRay entries are replaced; this path does not add the launchwrapper
			// library.
			if (parsedName[1].equalsIgnoreCase("xray")) {
				libraryList.remove(i--);
			}
		}
		
		libraryList.add(createLibraryEntry("net.belrivex:xray:" + "74-1202"));
		
		File profileJsonFile = new File(Utils.getMcDirectory(), "versions/" + newProfileName + "/" + newProfileName + ".json");
		
		try (JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(profileJsonFile), "UTF-8"))) {
			jsonWriter.setIndent("  ");
			Streams.write(profileJson, jsonWriter);
		}

		registerProfile(newProfileName);

		return true;
	}
	
	/**
	 * Updates every xrayed entry using the same path the install button would take for it. The
	 * cast assumes VersionLoader.done has already replaced the placeholder item.
	 */
	public void updateAllProfiles() throws IOException, URISyntaxException {
		Version version;
		
		for (int i = 0; i < this.profileComboBox.getItemCount(); i++) {
			version = (Version) this.profileComboBox.getItemAt(i);
			
			if (version.isXrayed()) {
				if (version.isNonStandardInstallation()) {
					installNonStandard(version);
				} else {
					updateProfile(version);
				}
			}
		}
	}
	
	/**
	 * Background scan that returns a sorted list of Version entries; done() then moves them into
	 * the combo box on the event thread.
	 */
	final class VersionLoader extends SwingWorker {
		@Override
		protected final Object doInBackground() {
			List versions = new ArrayList();
			
			// The fixed entry is added first, and equals compares ids only, so a versions folder
			// with the same id is skipped by the contains check below.
			versions.add(new Version("1.20.2", "2024-02-16T10:10:00.000Z"));
			
			// getFiles lists only the top level, files included; a loose file or a folder without
			// a matching JSON throws, and only that entry is skipped.
			for (File versionDirectory : (Collection<File>) Utils.getFiles(new File(Utils.getMcDirectory(), "versions"))) {
				try {
					File jsonFile = new File(versionDirectory, versionDirectory.getName() + ".json");
					
					try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(jsonFile), "UTF-8")) {
						JsonObject json = new JsonParser().parse(fileReader).getAsJsonObject();
						
						String versionId = json.get("id").getAsString();
						String timestamp = json.get("releaseTime").getAsString();
						String minecraftVersion = this.getMinecraftVersion(json);
						Version newVersion;
						
						// Entries whose version cannot be resolved make getMinecraftVersion throw,
						// and the catch below skips them.
						if (MinecraftVersionDetector.SUPPORTED_VERSIONS.contains(minecraftVersion)) {
							newVersion = new Version(versionId, minecraftVersion, timestamp);
							JsonElement arguments = json.get("arguments");
							JsonElement game = null;
							
							if (arguments != null && arguments.isJsonObject()) {
								game = arguments.getAsJsonObject().get("game");
							}
							
							if (game != null) {
								// The game arguments text decides whether the entry is xrayed and
								// whether it is a Forge or LiteLoader install.
								newVersion.completeVersion(game.toString());
							}
							
							// Only this section checks for duplicates; Technic and ATLauncher
							// entries are added without the check.
							if (!versions.contains(newVersion)) {
								versions.add(newVersion);
							}
						}
					}
				} catch (Exception e) {}
			}
			
			// The Technic folder is looked for beside the game folder, unless settings.json names
			// another one under "directory".
			File dir = new File(Utils.getMcDirectory().getParentFile(), ".technic");
			File settings = new File(dir, "settings.json");
			
			try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(settings), "UTF-8")) {
				JsonObject json = new JsonParser().parse(fileReader).getAsJsonObject();
				
				if (json.has("directory")) {
					dir = new File(json.get("directory").getAsString());
				}
				
				for (File directory : (Collection<File>) Utils.getFiles(new File(dir, "modpacks"))) {
					try {
						// The game version is read from the modpack's own bin/minecraft.jar; a
						// modpack whose jar fails detection is skipped.
						String detectedVersion = MinecraftVersionDetector.detectVersionFromJar(new File(directory, "bin/minecraft.jar"));
						
						if (MinecraftVersionDetector.SUPPORTED_VERSIONS.contains(detectedVersion)) {
							String name = directory.getName();
							// The display name comes from the pack's cache.json when it has one,
							// otherwise the folder name is used.
							File cacheFile = new File(dir, "assets/packs/" + directory.getName() + "/cache.json");
							
							try (InputStreamReader cacheReader = new InputStreamReader(new FileInputStream(cacheFile), "UTF-8")) {
								json = new JsonParser().parse(cacheReader).getAsJsonObject();
								
								if (json.has("displayName")) {
									name = json.get("displayName").getAsString();
								}
							} catch (Exception e) {}
							
							// With no release time available, the entry uses epoch zero, and the
							// mods folder is coremods for 1.5.2 and mods for every other version.
							Version version = new Version("[Technic] " + name, detectedVersion, new Date(0L));
							version.forceNonStandardInstallation();
							version.completeNonStandardVersion(new File(directory, detectedVersion.equals("1.5.2") ? "coremods" : "mods"));
							versions.add(version);
						}
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
			
			// ATLauncher's conf is a properties file whose "location" key gives the root that
			// holds the instances folder.
			File file = new File(Utils.getMcDirectory().getParentFile(), ".atlauncher/atlauncher.conf");
			
			try (FileInputStream conf = new FileInputStream(file)) {
				Properties prop = new Properties();
				String location;
				prop.load(conf);
				
				if ((location = prop.getProperty("location")) != null) {
					File instancesDir = new File(location, "instances");
					
					for (File directory : (Collection<File>) Utils.getFiles(instancesDir)) {
						File instanceFile = new File(directory, "instance.json");
						
						try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(instanceFile), "UTF-8")) {
							JsonObject json = new JsonParser().parse(fileReader).getAsJsonObject();
							
							// An instance.json without a name or version is skipped through the
							// catch below.
							if (!json.has("name") || !json.has("minecraftVersion")) {
								throw new JsonParseException("instance.json missing required objects");
							}
							
							String detectedVersion = json.get("minecraftVersion").getAsString();
							
							if (MinecraftVersionDetector.SUPPORTED_VERSIONS.contains(detectedVersion)) {
								Version version = new Version("[ATL] " + json.get("name").getAsString(), detectedVersion, new Date(0L));
								version.forceNonStandardInstallation();
								version.completeNonStandardVersion(new File(directory, detectedVersion.equals("1.5.2") ? "coremods" : "mods"));
								versions.add(version);
							}
						} catch (Exception e) {}
					}
				}
			} catch (Exception e) {}
			
			// Sorting uses compareTo, which orders ids as plain text: "1.10.2" comes before
			// "1.9.4", and "[ATL] ..." and "[Technic] ..." come after ids that start with a digit
			// or an uppercase letter.
			Collections.sort(versions);
			
			return versions;
		}
		
		@Override
		protected final void done() {
			// The count is rebuilt from scratch on each load.
			XRayInstaller.this.xrayedProfileCount = 0;
			
			XRayInstaller.this.profileComboBox.removeAllItems();
			
			try {
				// get() rethrows a failure from doInBackground wrapped in an exception; it is
				// printed and both buttons stay disabled.
				for (Version version : (List<Version>) this.get()) {
					XRayInstaller.this.profileComboBox.addItem(version);
					
					if (version.isXrayed()) {
						XRayInstaller.this.xrayedProfileCount++;
					}
				}
				
				XRayInstaller.this.installButton.setEnabled(true);
				XRayInstaller.this.updateAllButton.setEnabled(XRayInstaller.this.xrayedProfileCount > 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        /**
         * Resolves the base game version for a version JSON. A supported inheritsFrom value is
         * returned as is; otherwise the parent's JSON is resolved recursively, and if that file
         * cannot be read the raw inheritsFrom value is returned, which then fails the support
         * check. Without inheritsFrom, "jar" and then "id" are tried, each either as a supported
         * version string or by detecting the version from versions/<value>/<value>.jar. For
         * example, a "1.12.2-forge" JSON with inheritsFrom "1.12.2" returns "1.12.2" when that
         * version is supported.
         */
        private String getMinecraftVersion(JsonObject versionJson) {
            if (versionJson.has("inheritsFrom")) {
                String inheritsFrom = versionJson.get("inheritsFrom").getAsString();
                if (MinecraftVersionDetector.SUPPORTED_VERSIONS.contains(inheritsFrom)) {
                    return inheritsFrom;
                } 
                File parentProfileJson = new File(Utils.getMcDirectory(), "versions/" + inheritsFrom + "/" + inheritsFrom + ".json");
                try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(parentProfileJson), "UTF-8")) {
                    JsonObject parentJson = new JsonParser().parse(fileReader).getAsJsonObject();
                    return this.getMinecraftVersion(parentJson);
                } catch (IOException ioe) {
                    return inheritsFrom; // detection will fail
                }
            }
			for (String prop : new String[] { "jar", "id" }) {
				if (versionJson.has(prop)) {
					String jar = versionJson.get(prop).getAsString();
					if (MinecraftVersionDetector.SUPPORTED_VERSIONS.contains(jar)) {
						return jar;
					}
					try {
						return MinecraftVersionDetector.detectVersionFromJar(new File(Utils.getMcDirectory(), "versions/" + jar + "/" + jar + ".jar"));
					} catch (IOException ioe) {}
				}
			}
			// Reached when no field gives a version; the loader catches this and skips the entry.
			throw new RuntimeException("unable to detect minecraft version");
        }
	}
	
	public final void show() {
		this.frame.setVisible(true);
		this.frame.pack();
	}
	
	/**
	 * Sets the look and feel on the event thread, falling back to the cross-platform one, warns on
	 * Java 1.6 or 1.7, and then opens the window.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable t) {
					try {
						UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					} catch (Throwable t2) {}
				}
				
				if (System.getProperty("java.version").startsWith("1.6") || System.getProperty("java.version").startsWith("1.7")) {
					JOptionPane.showMessageDialog(null, "It appears you are using Java version " + System.getProperty("java.version") + ".\nThis is a very old version of Java and will not be supported in the future. Strongly consider updating.", "Obsolete Java", JOptionPane.WARNING_MESSAGE);
				}
				
				new XRayInstaller().show();
			}
		});
	}
	
	/**
	 * An entry with only a Maven coordinate. For example, "net.belrivex:xray:74-1202" maps to
	 * libraries/net/belrivex/xray/74-1202/xray-74-1202.jar, the path copyXRayLibrary writes.
	 */
	private static JsonObject createLibraryEntry(String name) {
		JsonObject libraryEntry = new JsonObject();
		
		libraryEntry.addProperty("name", name);
		
		return libraryEntry;
	}
	
	/**
	 * One entry in the profile list. Identity and sort order use versionId only, and toString
	 * supplies the text shown in the combo box.
	 */
	public final class Version implements Comparable {
		private final String versionId;
		private final String inheritedVersionId;
		private final Date releaseTime;
		/**
		 * Set by completeVersion or completeNonStandardVersion; false for entries that had neither
		 * called.
		 */
		private boolean xrayed;
		private boolean nonStandardInstall;
		/**
		 * Raw JSON text of the game arguments array, or null when the JSON had none.
		 */
		private String gameArguments;
		/**
		 * Null until completeNonStandardVersion runs; each path that marks an entry non-standard
		 * also sets it, which isNonStandardDirectorySameAsInherited relies on.
		 */
		private File nonStandardDirectory;
		
		/**
		 * The id is used for both ids. The fixed 1.20.2 entry is built this way, so it counts as a
		 * plain version and always takes the create-new-profile path.
		 */
		Version(String id, String time) {
			this(id, id, time);
		}

		Version(String id, String inheritedId, String time) {
			// A timestamp such as "2024-02-16T10:10:00.000Z" fails the offset-only pattern and is
			// parsed by the millisecond one; text neither pattern accepts throws
			// JsonParseException, and the loader then skips the entry.
			this(id, inheritedId, Utils.parseDate(time));
		}
		
		Version(String id, String inheritedId, Date time) {
			this.versionId = id;
			this.inheritedVersionId = inheritedId;
			this.releaseTime = time;
		}

		/**
		 * Any case of "xray" in the arguments marks the entry xrayed. Forge arguments point the
		 * mods folder at coremods for 1.5.2 and at mods otherwise, and LiteLoader points it at
		 * mods/<version>; either folder then recomputes the xrayed flag.
		 */
		public final void completeVersion(String args) {
			this.gameArguments = args;
			this.xrayed = args.toLowerCase().contains("xray");
			
			boolean forgeInstalled = args.contains("FMLTweaker") || args.contains("net.minecraftforge.legacy");
			boolean liteloaderInstalled = args.contains("LiteLoaderTweaker");
			
			this.nonStandardInstall = forgeInstalled || liteloaderInstalled;
			
			if (forgeInstalled) {
				if (this.inheritedVersionId.equals("1.5.2")) {
					this.completeNonStandardVersion(new File(Utils.getMcDirectory(), "coremods"));
				} else {
					this.completeNonStandardVersion(new File(Utils.getMcDirectory(), "mods"));
				}
			} else if (liteloaderInstalled) {
				this.completeNonStandardVersion(new File(new File(Utils.getMcDirectory(), "mods"), this.inheritedVersionId));
			}
		}

		public final String getInheritedVersionId() {
			return this.inheritedVersionId;
		}
		
		public final void forceNonStandardInstallation() {
			this.nonStandardInstall = true;
		}
		
		public final boolean isNonStandardInstallation() {
			return this.nonStandardInstall;
		}
		
		public final void completeNonStandardVersion(File dir) {
			this.nonStandardDirectory = dir;
			
			// An entry is xrayed if its arguments mention xray, or its folder holds an XRay jar,
			// or, when the folder is not already named after the game version, the mods/<version>
			// subfolder holds one. For a Forge 1.12.2 install both mods and mods/1.12.2 are
			// checked, while for LiteLoader's mods/1.12.2 only that folder is.
			this.xrayed = this.gameArguments != null && this.gameArguments.toLowerCase().contains("xray") || Utils.findXrayJars(this.nonStandardDirectory).size() > 0 || !this.nonStandardDirectory.getName().equals(this.inheritedVersionId) && Utils.findXrayJars(new File(this.nonStandardDirectory, this.inheritedVersionId)).size() > 0;
		}
		
		public final File getNonStandardDirectory() {
			return this.nonStandardDirectory;
		}
		
		public final String getVersionId() {
			return this.versionId;
		}
		
		public final Date getReleaseTime() {
			return this.releaseTime;
		}
		
		public final boolean isXrayed() {
			return this.xrayed;
		}
		
		public final boolean isVersionIdSameAsInherited() {
			return this.versionId.equals(this.inheritedVersionId);
		}
		
		public final boolean isNonStandardDirectorySameAsInherited() {
			// Only called for non-standard entries, whose directory is always set.
			return this.nonStandardDirectory.getName().equals(this.inheritedVersionId);
		}
		
		@Override
		public final String toString() {
			return this.versionId;
		}
		
		@Override
		public final boolean equals(Object o) {
			return o instanceof Version ? ((Version) o).versionId.equals(this.versionId) : false;
		}
		
		@Override
		public int compareTo(Object o) {
			// Ids are compared as plain text; a non-Version always sorts before this entry.
			return o instanceof Version ? this.versionId.compareTo(((Version) o).versionId) : 1;
		}
	}
	
	public static final class Utils {
		/**
		 * The offset pattern formats in the default time zone, for example "+02:00". The
		 * millisecond pattern is set to UTC, so X prints "Z".
		 */
		private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		private static final DateFormat isoMillisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

		static {
			isoMillisDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		/**
		 * Chooses the game folder by operating system: %APPDATA%\.minecraft on Windows (or the
		 * home folder when APPDATA is unset), Library/Application Support/minecraft under the home
		 * folder on macOS, ~/.minecraft on Linux and Unix, and ~/minecraft elsewhere.
		 */
		public static File getMcDirectory() {
			String userDirectory = System.getProperty("user.home", ".");
			String osName;
			
			if ((osName = System.getProperty("os.name").toLowerCase()).contains("win")) {
				String appData;
				File workingDirectory;
				
				if ((appData = System.getenv("APPDATA")) != null) {
					workingDirectory = new File(appData, ".minecraft/");
				} else {
					workingDirectory = new File(userDirectory, ".minecraft/");
				}
				
				return workingDirectory;
			} else if (osName.contains("mac")) {
				return new File(userDirectory, "Library/Application Support/minecraft");
			} else if (osName.contains("linux") || osName.contains("unix")) {
				return new File(userDirectory, ".minecraft/");
			} else {
				return new File(userDirectory, "minecraft/");
			}
		}
		
		public static boolean isVersionAlreadyExisting(String versionId) {
			// Any existing file or folder under versions with that name counts, whether or not it
			// holds a JSON.
			return new File(Utils.getMcDirectory(), "versions/" + versionId).exists();
		}
		
		/**
		 * Top-level files and folders only; a missing or unreadable directory gives an empty
		 * collection, because listFiles returns null.
		 */
		public static Collection getFiles(File directory) {
			return listFilesInto(directory, new LinkedList(), false);
		}
		
		/**
		 * Adds folders and files alike, and descends into folders only when subDir is true.
		 */
		private static Collection listFilesInto(File directory, Collection collection, boolean subDir) {
			File[] files = directory.listFiles();
			
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						collection.add(file);
						
						if (subDir) {
							listFilesInto(file, collection, subDir);
						}
					} else {
						collection.add(file);
					}
				}
				
				return collection;
			} else {
				return collection;
			}
		}
		
		/**
		 * Returns the top-level .jar and .litemod files whose manifest TweakClass names
		 * XRayForgeTweaker or XRayTweaker. Files that cannot be opened as jars are skipped, and a
		 * missing folder gives an empty list, so callers can check folders that may not exist.
		 */
		protected static List findXrayJars(File directory) {
			List foundJars = new LinkedList();
			
			for (File file : (Collection<File>) Utils.getFiles(directory)) {
				if (file.getName().endsWith(".jar") || file.getName().endsWith(".litemod")) {
					try (JarFile checkJar = new JarFile(file, false)) {
						if (checkJar.getManifest() != null) {
							String tweakClass;
						
							if ((tweakClass = checkJar.getManifest().getMainAttributes().getValue("TweakClass")) != null) {
								if (tweakClass.contains("XRayForgeTweaker") || tweakClass.contains("XRayTweaker")) {
									foundJars.add(file);
								}
							}
						}
					} catch (IOException ioe) {
						continue;
					}
				}
			}
			
			return foundJars;
		}
		
		protected static JsonElement formatDate(Date date) {
			return new JsonPrimitive(isoDateFormat.format(date));
		}

		protected static JsonElement formatPreciseDate(Date date) {
			return new JsonPrimitive(isoMillisDateFormat.format(date));
		}
		
		/**
		 * Locking the shared offset format keeps concurrent parses from corrupting its state. Text
		 * is tried first with a zone offset and seconds, then with milliseconds.
		 */
		protected static Date parseDate(String date) {
			synchronized (isoDateFormat) {
				try {
					return isoDateFormat.parse(date);
				} catch (ParseException pe) {
					try {
						return isoMillisDateFormat.parse(date);
					} catch (ParseException pe2) {
						throw new JsonParseException("Invalid date: " + date, pe2);
					}
				}
			}
		}
	}
}
