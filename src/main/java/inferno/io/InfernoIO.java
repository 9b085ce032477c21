package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import merlin.Intl;

/**
 * I/O for saving and loading models
 */
public class InfernoIO {
	/**
	 * Written as the first int of every snapshot, ahead of any object.
	 */
	public static final int VER_ALPHA_01 = 0;
	public static final int VER_CURRENT = VER_ALPHA_01;
	private Throwable d_err;

	public InfernoIO() {
	}

	// FUTURE: return Throwable error instead for this & openSnapshot?
	public Throwable getError() {
		return d_err;
	}

	/**
	 * Write the snapshot to the given file
	 * @param inFilename
	 * @param model
	 * @return true if successful
	 */
	public boolean writeSnapshot(final String inFilename, final Engine model) {
		InfernoOOS out = null;
		try {
			FileOutputStream fos = new FileOutputStream(inFilename);
			BufferedOutputStream bufout = new BufferedOutputStream(fos);
			out = new InfernoOOS(bufout);
			out.writeSnapshot(model);
			out.close(); // flushes: a failure here is a failed write
			return true;
		} catch (IOException exc) {
			d_err = exc;
			return false;
		} catch (Throwable exc) {
			d_err = exc;
			return false;
		} finally {
			try {
				// Also runs after the close in the try block. Errors here are only printed and
				// don't change the returned result.
				if (null != out) {out.close();}
			} catch (IOException exc) {
				// ignore
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Opens a previously saved model from the given file
	 * @param inFilename
	 * @return the stored model, this is a new instance, not updating the currently loaded instance &apos;this&apos;.
	 * @throws IOException
	 */
	public Engine openSnapshot(final String inFilename) throws IOException {
		return openCurrentSnapshot(inFilename);
	}

	/**
	 * Opens the currently supported version of snapshot files
	 * @param inFilename
	 * @return the stored model
	 * @throws IOException
	 */
	private Engine openCurrentSnapshot(final String inFilename) throws IOException {
		InfernoOIS in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(inFilename);
			BufferedInputStream bufIn = new BufferedInputStream(fis);
			in = new InfernoOIS(bufIn, inFilename);
			if (!in.canOpenVersion()) {
				throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
			}
			return in.readSnapshot();
		} catch (IOException exc) {
			throw exc;
		} catch (Throwable exc) {
			// Non-IO failures such as ClassNotFoundException or a failed Engine cast are rethrown
			// as IOException carrying only the message.
			throw new IOException(exc.getLocalizedMessage());
		} finally {
			if (null != in) {
				try { in.close(); } catch (Throwable exc) {
					// ignore
					exc.printStackTrace();
				}
			} else if (null != fis) {
				// Reached when InfernoOIS construction failed, for example on reading the version
				// int. Only the file stream exists then.
				fis.close();
			}
		}
	}

} // InfernoIO
