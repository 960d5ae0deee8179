/*
 * Part of the replacements of the outside converters (README): reads the IFDs and the
 * uncompressed strips of a TIFF file (byte order II or MM), and writes a grey TIFF plane.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Tiff {
	static final int NEW_SUBFILE_TYPE = 254;
	static final int WIDTH = 256;
	static final int LENGTH = 257;
	static final int BITS = 258;
	static final int DATE_TIME = 306;
	static final int CZ_LSMINFO = 34412;
	private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

	private final RandomAccessFile file;
	private final ByteOrder order;
	// Each IFD: tag -> {type, count, file offset of the values}
	private final List<Map<Integer, long[]>> ifds = new ArrayList<Map<Integer, long[]>>();

	static boolean isTiff(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			int magic = raf.length() < 8 ? 0 : raf.readInt();
			return magic == 0x49492A00 || magic == 0x4D4D002A;
		} finally {
			raf.close();
		}
	}

	Tiff(File path) throws IOException {
		if(!isTiff(path)) {
			throw new IOException(path + " is not a TIFF file");
		}
		file = new RandomAccessFile(path, "r");
		order = (file.read() == 'I') ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		long next = read(4, 4).getInt() & 0xFFFFFFFFL;
		while(next != 0) {
			int entries = read(next, 2).getShort() & 0xFFFF;
			ByteBuffer bb = read(next + 2, entries * 12 + 4);
			Map<Integer, long[]> ifd = new HashMap<Integer, long[]>();
			for(int i = 0; i < entries; i++) {
				int tag = bb.getShort() & 0xFFFF;
				int type = bb.getShort() & 0xFFFF;
				long count = bb.getInt() & 0xFFFFFFFFL;
				long size = count * ((type < TYPE_SIZES.length) ? TYPE_SIZES[type] : 1);
				long at = next + 2 + i * 12 + 8;
				ifd.put(tag, new long[] {type, count, (size > 4) ? (bb.getInt() & 0xFFFFFFFFL) : at});
				if(size <= 4) {
					bb.getInt();
				}
			}
			ifds.add(ifd);
			next = bb.getInt() & 0xFFFFFFFFL;
		}
	}

	int count() {
		return ifds.size();
	}

	ByteBuffer read(long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		file.seek(offset);
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(order);
	}

	// The numbers of a tag (BYTE, SHORT or LONG), null when the IFD lacks it
	long[] values(int ifd, int tag) throws IOException {
		long[] entry = ifds.get(ifd).get(tag);
		if(entry == null) {
			return null;
		}
		int size = TYPE_SIZES[(int)entry[0]];
		ByteBuffer bb = read(entry[2], (int)entry[1] * size);
		long[] values = new long[(int)entry[1]];
		for(int i = 0; i < values.length; i++) {
			values[i] = (size == 1) ? (bb.get() & 0xFF) : (size == 2) ? (bb.getShort() & 0xFFFF) : (bb.getInt() & 0xFFFFFFFFL);
		}
		return values;
	}

	long value(int ifd, int tag, long missing) throws IOException {
		long[] values = values(ifd, tag);
		return (values == null) ? missing : values[0];
	}

	// The raw bytes of a tag (ASCII or a block such as CZ_LSMINFO), null when the IFD lacks it
	byte[] bytes(int ifd, int tag) throws IOException {
		long[] entry = ifds.get(ifd).get(tag);
		return (entry == null) ? null : read(entry[2], (int)entry[1] * TYPE_SIZES[(int)entry[0]]).array();
	}

	// All the strips of an uncompressed image, one after another, 16-bit samples little-endian
	byte[] strips(int ifd) throws IOException {
		if(value(ifd, 259, 1) != 1) {
			throw new IOException("compressed TIFF images are not supported");
		}
		long[] offsets = values(ifd, 273);
		long[] counts = values(ifd, 279);
		int total = 0;
		for(long count : counts) {
			total += count;
		}
		ByteBuffer data = ByteBuffer.allocate(total);
		for(int i = 0; i < offsets.length; i++) {
			data.put(read(offsets[i], (int)counts[i]).array());
		}
		byte[] bytes = data.array();
		if(value(ifd, BITS, 8) == 16 && order == ByteOrder.BIG_ENDIAN) {
			Planes.swapBytes(bytes);
		}
		return bytes;
	}

	void close() throws IOException {
		file.close();
	}

	// Writes one grey plane (16-bit samples little-endian) as an uncompressed little-endian TIFF
	static void write(File path, byte[] plane, int x, int y, int bits) throws IOException {
		int[][] entries = {{WIDTH, 4, x}, {LENGTH, 4, y}, {BITS, 3, bits}, {259, 3, 1}, {262, 3, 1}, {273, 4, 122},
				{277, 3, 1}, {278, 4, y}, {279, 4, plane.length}};
		ByteBuffer bb = ByteBuffer.allocate(122).order(ByteOrder.LITTLE_ENDIAN);
		bb.put((byte)'I').put((byte)'I').putShort((short)42).putInt(8).putShort((short)entries.length);
		for(int[] entry : entries) {
			bb.putShort((short)entry[0]).putShort((short)entry[1]).putInt(1);
			if(entry[1] == 3) {
				bb.putShort((short)entry[2]).putShort((short)0);
			} else {
				bb.putInt(entry[2]);
			}
		}
		bb.putInt(0);
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(bb.array());
			out.write(plane);
		} finally {
			out.close();
		}
	}
}
