package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

import merlin.Intl;

/**
 * Deserializes data created by {@link InfernoOOS}.
 */
public class InfernoOIS extends ObjectInputStream {
	/** Packages (and their subpackages) whose classes a snapshot may hold. */
	private static final String[] SNAPSHOT_PACKAGES = {"inferno.", "thunderheadeng.", "merlin.", "org.jscience.", "javax.vecmath."};
	/** JDK packages (these alone, not their subpackages) whose classes a snapshot may hold. */
	private static final Set<String> JDK_PACKAGES = Set.of("java.lang", "java.math", "java.util", "java.awt");

	private final String d_readFilename;
	private final int d_version;

	/**
	 * @param in stream to read "sim files" from
	 * @param filePath file name (or at least its path) that contains &apos;in&apos;
	 * @throws IOException
	 */
	public InfernoOIS(final InputStream in, final String filePath) throws IOException {
		super(in);
		d_readFilename = filePath;
		// The version int is read before any object. This must match InfernoOOS writing it right
		// after the stream header.
		d_version = readInt();
		enableResolveObject(true);
	}

	public String getReadFilename() {return d_readFilename;}

	/**
	 * @return directory of the stream being read, (or null if its not from file)
	 */
	public String getReadDir() {
		// Null for a bare file name with no directory part.
		return new File(d_readFilename).getParent();
	}

	/**
	 * Always true, so no version is rejected yet.
	 */
	public boolean canOpenVersion() {
		// future: may check d_version value
		return true;
	}

	public int getVersion() {return d_version;}

	public Engine readSnapshot() throws IOException, ClassNotFoundException {
		System.out.println("Loading snapshot (v " + d_version + ")...");

		if (!canOpenVersion()) {
			throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName()));
		}

		// POTENTIAL BUG: when loading an older model version, need to populate new properties with default values
		// - if that is object instances, the object will need to be updated when loaded (resolveClass)
		// - if that is basic data, it will need to be modified/initialized (resolveObject)
		return (Engine)readObject();
	}

	@Override
	protected Class resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		final boolean array = desc.getName().startsWith("[");
		// Array names are stripped to their element type: "[[Linferno.X;" becomes "inferno.X" and
		// "[I" becomes "I".
		final String name = array ? desc.getName().replaceAll("^\\[+L?|;$", "") : desc.getName();
		final int dot = name.lastIndexOf('.');
		// A one-letter name is allowed only as a primitive array element. Other classes need a
		// package exactly in JDK_PACKAGES, so java.util.concurrent is rejected. A
		// SNAPSHOT_PACKAGES prefix also allows them.
		boolean allowed = dot < 0 ? array && name.length() == 1 : JDK_PACKAGES.contains(name.substring(0, dot));
		for (String pkg : SNAPSHOT_PACKAGES) {
			allowed |= name.startsWith(pkg);
		}
		if (!allowed) {
			throw new InvalidClassException(desc.getName(), "not allowed in a snapshot");
		}
		return super.resolveClass(desc);
	}

	@Override
	protected Object resolveObject(final Object obj) throws IOException {
		return super.resolveObject(obj);
	}

} // InfernoOIS
