package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Used for saving snapshots created by the solver.
 */
public class InfernoOOS extends ObjectOutputStream {

	/**
	 * @param outstream where the model is to be saved
	 */
	public InfernoOOS(final OutputStream outstream) throws IOException {
		super(outstream);
		// Must come before any object is written, because InfernoOIS reads this int in its
		// constructor.
		writeInt(InfernoIO.VER_CURRENT);
	}

	/**
	 * Does the same as {@link ObjectOutputStream#writeObject}
	 * @param model
	 * @return true
	 * @throws IOException
	 */
	public boolean writeSnapshot(final Engine model) throws IOException {
		writeObject(model);
		return true;
	}

} // InfernoOOS
