package inferno.io;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;

/**
 * Serializable version of an {@link OutputStream}
 */
public class SerializedOutputStream implements Serializable {
	/**
	 * Only the file name is serialized. The file handles are transient and reopened on first use.
	 */
	private String d_filename;
	private transient RandomAccessFile d_raf = null;
	private transient OutputStream d_stream = null;

	public SerializedOutputStream(final String filename) {
		d_filename = filename;
	}

	/**
	 * Returns the stream.
	 * @return stream, can be cast to &apos;DataOutput&apos; interface (but don't seek)
	 * @throws FileNotFoundException if initializing the stream for the first time and the filename can not be opened
	 */
	public OutputStream stream() throws FileNotFoundException {
		// Deletion only happens when nothing is open yet. After deserialization readObject has
		// already reopened the file without deleting it.
		initStreams(true); // deletes any existing file on first open
		return d_stream;
	}

	/**
	 * @param createNewFile true if the output file needs to be deleted if it already exists
	 * @throws FileNotFoundException if opening failed (file must either exist or be able to be created if it doesn't
	 */
	private void initStreams(final boolean createNewFile) throws FileNotFoundException {
		// Reopens if either handle is missing, for example after deserialization.
		if ((null == d_stream) || (null == d_raf)) {
			// first time, create new random access stream
			File file = new File(d_filename);
			if (createNewFile) {
				file.delete();
			}
			d_raf = new RandomAccessFile(file, "rw");
			d_stream = new StreamedDataOutput(d_raf);
		}
	}

	/**
	 * @return channel of the file, opening it on the first call
	 */
	public FileChannel getChannel() throws FileNotFoundException {
		initStreams(true);
		return d_raf.getChannel();
	}

	/**
	 * Custom serialization method for storing file position. Before serializing,
	 * flushes the stream. Uses a {@link RandomAccessFile} in order to write data
	 * to a random access (to allow random file offset read/writes).
	 * @param s
	 * @throws IOException
	 */
	private void writeObject(final ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		// If the file was never opened before serialization, this creates it empty.
		initStreams(true);

		d_stream.flush();
		// write current end of file and position of next write
		s.writeLong(d_raf.getChannel().size());
		s.writeLong(d_raf.getChannel().position());
	}

	/**
	 * Does the reverse of {@link #writeObject}.
	 * @param s
	 * @throws IOException
	 */
	private void readObject(final ObjectInputStream s) throws IOException,
			ClassNotFoundException {

		s.defaultReadObject();

		long saveEOF = s.readLong();
		long posNextDump = s.readLong();

		// for models moved to a new location, need to update file path; use the dir being read from
		// and keep the file name
		if (s instanceof InfernoOIS) {
			String dir = ((InfernoOIS)s).getReadDir();
			if (null != dir) {
				File file = new File(d_filename);
				d_filename = new File(dir, file.getName()).getAbsolutePath();
			}
		}

		initStreams(false); // existing stream, don't delete file contents
		// Discards output written after this snapshot was taken. A shorter file is not extended.
		d_raf.getChannel().truncate(saveEOF); // ensure at most saveEOF in length
		d_raf.getChannel().position(posNextDump);
	}

	/**
	 * Converts a {@link DataOutput} into a proper OutputStream
	 */
	private static class StreamedDataOutput extends OutputStream {
		private final DataOutput d_output;

		public StreamedDataOutput(final DataOutput output) {
			d_output = output;
		}

		@Override
		public void write(int b) throws IOException {
			d_output.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			d_output.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			d_output.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			if (d_output instanceof Flushable) {
				((Flushable)d_output).flush();
			}
		}

		@Override
		public void close() throws IOException {
			if (d_output instanceof Closeable) {
				((Closeable)d_output).close();
			}
		}
	}
}
