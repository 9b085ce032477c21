package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Writes visualization data as raw binary.
 * <p/>
 * The header holds the version, flags, a session id and custom header data, followed by
 * chained frame index blocks. Each block starts with an 8 byte pointer to the next block
 * (-1 if none) and holds frame index entries: a byte count, the file position in that
 * many bytes, and the frame time as a float.
 */

public abstract class AVisWriter implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * 30720-byte index blocks. The first 8 bytes hold the next-block pointer, leaving 30712 for
	 * entries.
	 */
	private static final int MAX_FRAME_IX_BLOCK = 1024*30;
	private final int d_version;
	private final int d_flags;
	private final SerializedOutputStream d_stream;
	private transient DataOutputStream d_dataStream;
	private long d_sessionIdLoc = -1; // file location in which to write session id
	// needs to be able to write new frame index blocks if model is resumed after stopped
	private final AVisWriter.InterleavedBlockWriter d_frameIxBlockWriter;

	public AVisWriter(final String filename, final int version, final int flags) {
		d_version = version;
		d_flags = flags;
		d_stream = new SerializedOutputStream(filename);
		d_dataStream = Output.openBinStream(d_stream);
		d_frameIxBlockWriter = new AVisWriter.InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
		d_frameIxBlockWriter.setWriteInSingleBlock(true);
	}

	private void readObject(final ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
		d_dataStream = Output.openBinStream(d_stream);
		// defaultReadObject has already restored d_stream, truncated and positioned, before the
		// stream is reopened. The session id is then re-stamped in place so a resumed run gets a
		// new one.
		long pos = getPos();
		setPos(d_sessionIdLoc);
		writeSessionId(d_dataStream);
		setPos(pos);

		// cap the last frame index block and zero-fill its remaining space
		d_frameIxBlockWriter.deserialize();
	}

	protected DataOutputStream getStream() {
		return d_dataStream;
	}

	public void close() {
		Output.close(d_dataStream);
	}

	protected abstract void writeCustomHeaderData(final KB kb, final DataOutputStream out) throws IOException;

	/**
	 * Writes the binary header: version, flags, session id, custom header data and the first frame index block.
	 * @param kb
	 */
	public void writeHeader(final KB kb) {
		DataOutputStream out = d_dataStream;
		try {
			// write version & flags
			out.writeInt(d_version);
			out.writeInt(d_flags);

			// Overwritten in place on resume, so writeSessionId must always write exactly 8 bytes.
			d_sessionIdLoc = getPos();
			writeSessionId(out);

			writeCustomHeaderData(kb, d_dataStream); // header data size can vary! always cache start of data block

			// put the writer in "fixed block growth" mode
			// - write a long of -1 then pad the rest of the reserved space
			d_frameIxBlockWriter.init();
			out.flush();
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}

	protected void writeSessionId(DataOutputStream out) throws IOException {
		out.writeLong(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Flushes first so the channel position counts buffered bytes. setPos flushes so pending bytes
	 * land at the old position.
	 */
	protected long getPos() throws IOException {
		d_dataStream.flush();
		return d_stream.getChannel().position();
	}

	protected void setPos(long pos) throws IOException {
		d_dataStream.flush();
		d_stream.getChannel().position(pos);
	}

	/**
	 * Writes frame index entry
	 * - first byte is number of bytes needed for file_position
	 * - file_position written in that many bytes, lowest byte first
	 * - one float (time)
	 */
	protected void writeFrameIx(final double t, final long file_position) throws IOException {
		// compute how many bytes worth of precision is needed for the given value
		byte numBytes = numBytesToWriteVal(file_position); // ceil(number of bits/8)
		// Example: position 300 (0x12C) needs 2 bytes and becomes 0x02, 0x2C, 0x01 plus a 4-byte
		// float, 7 bytes in all.
		final ByteArrayOutputStream output = new ByteArrayOutputStream(1+numBytes+4);
		final DataOutputStream asData = new DataOutputStream(output);

		// write the size (in bytes) of the following long
		asData.writeByte(numBytes);
		// write the long one byte at a time (from lowest to highest bit)
		for (byte ix = 0; ix < numBytes; ix++) {
			asData.writeByte((byte)(0xff & (file_position >>> (8*ix))));
		}

		// write float time
		asData.writeFloat((float)t);

		// The entry is built whole first so single-block mode can keep it from straddling two
		// blocks.
		d_frameIxBlockWriter.beginWrite();
		d_frameIxBlockWriter.write(output.toByteArray());
		d_frameIxBlockWriter.endWrite();

		d_dataStream.flush();
	}

	/**
	 * @param val
	 * @return number of bytes needed to hold val
	 */
	private static byte numBytesToWriteVal(long val) {
		// 0 needs 0 bytes, 255 needs 1 and 256 needs 2. A negative value always needs 8.
		int bits = 64 - Long.numberOfLeadingZeros(val);
		byte bytes = (byte)(bits/8);
		return (0 == (bits%8)) ? bytes : (byte)(bytes+1);
	}

	/**
	 * Fixed-size index blocks are interleaved with frame data in one file and chained by their
	 * leading 8-byte pointers. d_nextWritePos is the next free byte in the current block, and
	 * d_newBlockPos is where appended data ends.
	 */
	protected static class InterleavedBlockWriter extends OutputStream implements Serializable {
		static final long serialVersionUID = 1L;
		private final AVisWriter d_writer;
		private final List<Long> d_blockPositions;
		private final long d_blockSize;
		private int d_currBlock = 0; // current block index (into d_blockPositions)
		private long d_nextWritePos = -1; // next simulation results to be written
		private boolean d_fitWritesInSingleBlock = false; // true if writes are guaranteed to fit within a single block
		private long d_newBlockPos = -1; // where to write the next block

		public InterleavedBlockWriter(final AVisWriter writer, final int blockSize) {
			d_blockPositions = new ArrayList<>();
			d_writer = writer;
			d_blockSize = blockSize;
		}

		/**
		 * If set to true and the amount of data to write to the stream is less than the block size,
		 * the writer will guarantee the stream is written all at once.
		 * @param fitWritesInBlock false (default) allows the &apos;current&apos; block to be split over multiple blocks
		 */
		public void setWriteInSingleBlock(boolean fitWritesInBlock) {
			d_fitWritesInSingleBlock = fitWritesInBlock;
		}

		public void init() throws IOException {
			// The block size precedes the first block so a reader knows each block's length.
			d_writer.d_dataStream.writeInt((int)d_blockSize);
			d_newBlockPos = d_writer.getPos();
			// -1 so the increment in nextBlock yields 0 and appends the first block.
			d_currBlock = -1;
			nextBlock();
			// move past the reserved space of the first block
			d_writer.setPos(d_blockPositions.get(d_currBlock) + d_blockSize);
		}

		/**
		 *
		 * @throws IOException if failed to write the next block
		 */
		private void nextBlock() throws IOException {
			d_currBlock++;
			if (d_currBlock < d_blockPositions.size()) {
				// go to the start of the data in the next block (after its next block pointer)
				d_writer.setPos((d_nextWritePos=(d_blockPositions.get(d_currBlock)+8)));
			} else {
				assert(d_currBlock == d_blockPositions.size());
				// write new
				long newBlockPos = d_newBlockPos;
				d_blockPositions.add(newBlockPos);
				// set each block to reference the next
				if (0 < d_currBlock) {
					// Links the previous block's pointer to the new block.
					d_writer.setPos(d_blockPositions.get(d_currBlock-1));
					d_writer.d_dataStream.writeLong(newBlockPos);
				}

				// set writer to first byte after next block ref (will use remainder of block reserved space)
				d_nextWritePos = (newBlockPos+8);
				d_newBlockPos = (newBlockPos + d_blockSize);
				System.out.println("writing new block " + newBlockPos);
				d_writer.setPos(newBlockPos);
				// next block pointer reset to invalid value (-1 as long)
				final DataOutputStream out = d_writer.d_dataStream;
				// -1 ends the chain. The zero padding reserves the whole block so appended frame
				// data lands after it.
				out.writeLong(-1); // next block value for this block must be resolved before write to this block
				long lim = d_blockSize - 8;
				// - extend the file to hold the rest of the reserved space
				for (long l = 0; l < lim; l++) {
					out.writeByte((byte)0);
				}
				d_writer.setPos(d_nextWritePos);
			}
		}

		/**
		 * Caps the last block with a -1 next block pointer and zero-fills
		 * its unused space.
		 * @throws IOException
		 */
		public void deserialize() throws IOException {
			long pos = d_writer.getPos();
			// get current block
			// - ensure it's the last block
			assert(d_currBlock == d_blockPositions.size()-1);
			// - write a block cap
			long curr = d_blockPositions.get(d_currBlock);
			// Bytes from the next free position to the block end. For example, a block at 1000
			// with the next write at 1100 leaves 30620 bytes to zero.
			long lim = d_blockSize - (d_nextWritePos - curr);
			d_writer.setPos(curr);
			d_writer.d_dataStream.writeLong(-1);
			d_writer.setPos(d_nextWritePos);
			// - extend the file to hold the rest of the reserved space
			for (long l = 0; l < lim; l++) {
				d_writer.d_dataStream.writeByte(0);
			}
			d_writer.setPos(pos);
		}

		public void beginWrite() throws IOException {
			// regardless of whether d_currBlock is the last block or not, new writes always end up
			// appended
			d_newBlockPos = d_writer.getPos();
			d_writer.setPos(d_nextWritePos);
		}

		public void endWrite() throws IOException {
			d_writer.setPos(d_newBlockPos);
		}

		public long getPos() {
			return d_nextWritePos;
		}

		public void setPos(final long pos) throws IOException {
			int ix = Collections.binarySearch(d_blockPositions, pos);

			if (0 > ix) {
				// Not found maps to the block starting before pos, clamped to 0. For example,
				// blocks [100, 30820] and pos 200 give -2, then 0.
				ix = Math.max(0, -ix-2);
			}

			d_currBlock = ix;
			d_nextWritePos = pos;
			d_writer.setPos(d_nextWritePos);
		}

		@Override
		public void write(int i) throws IOException {
			write(new byte[]{(byte)i});
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			final boolean fitSingleBlock = (
						d_fitWritesInSingleBlock &&
						(len < (d_blockSize-8)) // will fit in a single block
					);

			long blockStart = d_blockPositions.get(d_currBlock); // start of current block
			while (0 < len) {
				// space left in the current block
				long remaining = blockStart+d_blockSize - d_nextWritePos;
				int toWrite = (int)Math.min(remaining, len);

				// if the write needs to fit in a single block, ensure it does rather than spilling over into multiple
				// blocks
				if ((0 == toWrite) || (fitSingleBlock && (remaining < len))) {
					// will need to write something, but there won't be enough room in this block to
					// write all of it, so get a new block
					nextBlock();
					blockStart = d_blockPositions.get(d_currBlock);
				} else {
					// there's enough room to write at least a few bytes
					d_writer.d_dataStream.write(b, off, toWrite);
					off += toWrite;
					len -= toWrite;
					// update d_nextWritePos here (b/c it's preallocated)
					d_nextWritePos += toWrite;
				}
			}
		}

	}

}
