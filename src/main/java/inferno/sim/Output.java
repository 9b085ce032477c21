/*
 * Opens output streams either from a file name or from a SerializedOutputStream, and falls back to
 * a stub that discards every write when no target is given or it cannot be opened, so callers
 * never receive null. The binary and text openers wrap createStream, and the text streams are
 * UTF-8 PrintStreams without autoflush. close prints any IOException instead of rethrowing it.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Handles output streams.
 */
public class Output
{
	/**
	 * Fallback sink whose write ignores each byte, so code writing after a failed open keeps
	 * running and its output is silently dropped.
	 */
	private static class NullOutputStream extends OutputStream {
		public void write(int b) throws IOException {
		}
	}
	
	/**
	 * @return a buffered file stream if a file name is given and the file can be opened, otherwise a stub stream which discards all output.
	 */
	public static OutputStream createStream(String fname) {
		BufferedOutputStream bstr = null;
		if (fname != null) {
			try {
				// If the file cannot be opened, the exception is swallowed and bstr stays null,
				// which selects the discarding stub below.
				bstr = new BufferedOutputStream(new FileOutputStream(fname));
			} catch (FileNotFoundException e) { }
		} 
		return bstr != null ? bstr : new NullOutputStream();
	}
	public static OutputStream createStream(SerializedOutputStream so) {
		BufferedOutputStream bstr = null;
		if (so != null) {
			try {
				// A FileNotFoundException from stream() is swallowed the same way, yielding the
				// discarding stub.
				bstr = new BufferedOutputStream(so.stream());
			} catch (FileNotFoundException e) { }
		}
		return bstr != null ? bstr : new NullOutputStream();
	}
	
	public static DataOutputStream openBinStream(SerializedOutputStream so) {
		return new DataOutputStream(createStream(so));
	}
	public static DataOutputStream openBinStream(String fname) {
		return new DataOutputStream(createStream(fname));
	}
	public static PrintStream openTxtStream(SerializedOutputStream so) {
		try{
			// With autoflush off, text reaches the target only on flush or close, so callers must
			// flush or close to get complete output.
			return new PrintStream(createStream(so), false, "UTF-8"); 
		} catch(UnsupportedEncodingException e) {
			// The fallback uses the platform default encoding instead of UTF-8.
			e.printStackTrace();
			return new PrintStream(createStream(so));
		}
	}
	public static PrintStream openTxtStream(String fname) {
		try{
			return new PrintStream(createStream(fname), false, "UTF-8"); 
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			return new PrintStream(createStream(fname));
		}
	}
	
	/**
	 * Any IOException is only printed, so a failed close does not stop the caller.
	 */
	public static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
