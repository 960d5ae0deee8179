package sg.edu.weldedor.bii.convertergui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// Writes small 16-bit test images as a microscope does (LSM files) and gives
// the bytes of their planes: every pixel of an image has its own value
public final class Images {
	// Voxel sizes in micrometres and the time interval in seconds of every test LSM
	public static final double[] SCALES = {0.2, 0.3, 1.5, 2.5};

	private Images() {
	}

	// The plane (numbers from 0) of an x*y*z*t*c image whose first pixel value is seed, little-endian
	public static byte[] plane(int seed, int[] size, int channel, int frame, int slice) {
		int pixels = size[0] * size[1];
		ByteBuffer bb = ByteBuffer.allocate(pixels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 0; i < pixels; i++) {
			// value = seed + plane × pixels + i, with plane = (channel × t + frame) × z + slice.
			// For example, seed 100, channel 1, frame 2, slice 1 of SIZE gives plane 19, so the
			// first value is 100 + 19 × 12 = 328. Values stay distinct while below 65536, since
			// the cast to short wraps.
			bb.putShort((short)(seed + ((channel * size[3] + frame) * size[2] + slice) * pixels + i));
		}
		return bb.array();
	}

	// The planes of the channels (numbers from 1) within the z and t ranges, in the order x, y, z, t, ch
	public static byte[] planes(int seed, int[] size, int[] channels, int z0, int z1, int t0, int t1) {
		// Channels and ranges count from 1 and the ranges are inclusive; both are converted to
		// zero-based for plane.
		ByteBuffer bb = ByteBuffer.allocate(channels.length * (z1 - z0 + 1) * (t1 - t0 + 1) * size[0] * size[1] * 2);
		for(int channel : channels) {
			for(int frame = t0; frame <= t1; frame++) {
				for(int slice = z0; slice <= z1; slice++) {
					bb.put(plane(seed, size, channel - 1, frame - 1, slice - 1));
				}
			}
		}
		return bb.array();
	}

	// An LSM of size {x, y, z, t} with one channel per wavelength, a thumbnail after its first image
	public static File lsm(File file, int seed, int[] size, String date, int... wavelengths) throws IOException {
		int c = wavelengths.length;
		int planeBytes = size[0] * size[1] * 2;
		int images = size[2] * size[3];
		// Room for the fixed header blocks, plus for each image its c planes and about 160 bytes
		// of strip table and IFD.
		ByteBuffer bb = ByteBuffer.allocate(400 + images * (c * planeBytes + 160)).order(ByteOrder.LITTLE_ENDIAN);
		// A little-endian TIFF header. Its first-IFD offset at byte 4 is filled in by the first
		// ifd call, through link = 4.
		bb.put(new byte[] {'I', 'I', 42, 0});
		int info = 8;
		int wavelengthBlock = info + 224;
		int dateTime = wavelengthBlock + 4 + 16 * c;
		bb.putInt(info + 8, size[0]).putInt(info + 12, size[1]).putInt(info + 16, size[2]).putInt(info + 20, c).putInt(info + 24, size[3]);
		bb.putDouble(info + 40, SCALES[0] * 1e-6).putDouble(info + 48, SCALES[1] * 1e-6).putDouble(info + 56, SCALES[2] * 1e-6);
		bb.putDouble(info + 112, SCALES[3]).putInt(info + 204, wavelengthBlock).putInt(wavelengthBlock, c);
		for(int i = 0; i < c; i++) {
			// Wavelengths in nanometres are stored in metres, each with a second value 40 nm
			// higher.
			bb.putDouble(wavelengthBlock + 4 + 16 * i, wavelengths[i] * 1e-9).putDouble(wavelengthBlock + 12 + 16 * i, (wavelengths[i] + 40) * 1e-9);
		}
		bb.position(dateTime);
		// Zero-padded to exactly 20 bytes, the count given in the entry that points at dateTime.
		bb.put(Arrays.copyOf(date.getBytes("US-ASCII"), 20));
		int data = bb.position();
		for(int i = 0; i < images; i++) {
			for(int channel = 0; channel < c; channel++) {
				// Image i is frame i / z and slice i % z, with its channels stored one after
				// another.
				bb.put(plane(seed, new int[] {size[0], size[1], size[2], size[3], c}, channel, i / size[2], i % size[2]));
			}
		}
		int link = 4;
		for(int i = 0; i < images; i++) {
			int strips = bb.position();
			for(int channel = 0; channel < c; channel++) {
				// The strip offsets are followed by the byte counts. They are used only for c > 1;
				// a single channel stores both values directly in its entries.
				bb.putInt(strips + 4 * channel, data + (i * c + channel) * planeBytes).putInt(strips + 4 * (c + channel), planeBytes);
			}
			bb.position(strips + 8 * c);
			int[][] entries = {{254, 4, 1, 0}, {256, 4, 1, size[0]}, {257, 4, 1, size[1]}, {258, 3, 1, 16}, {259, 3, 1, 1},
					{262, 3, 1, 1}, {273, 4, c, (c == 1) ? data + i * planeBytes : strips}, {277, 3, 1, c}, {279, 4, c, (c == 1) ? planeBytes : strips + 4 * c},
					{284, 3, 1, 2}, {306, 2, 20, dateTime}, {34412, 1, 224, info}};
			// Later images keep only the first ten entries, so only the first image points at the
			// date and the info block.
			link = ifd(bb, link, (i == 0) ? entries : Arrays.copyOf(entries, 10));
			if(i == 0) {
				// a thumbnail, which the converters skip
				link = ifd(bb, link, new int[][] {{254, 4, 1, 1}, {256, 4, 1, 1}, {257, 4, 1, 1}, {258, 3, 1, 8}, {273, 4, 1, data}, {279, 4, 1, 1}});
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(bb.array(), 0, bb.position());
		out.close();
		return file;
	}

	// Writes an IFD {tag, type, count, value or offset} here, links it from the previous one and returns where its own link is
	private static int ifd(ByteBuffer bb, int link, int[][] entries) {
		int at = bb.position();
		bb.putInt(link, at).putShort((short)entries.length);
		for(int[] entry : entries) {
			bb.putShort((short)entry[0]).putShort((short)entry[1]).putInt(entry[2]);
			// A single short is stored in the first two bytes of the 4-byte value field, padded
			// with zero.
			if(entry[1] == 3 && entry[2] == 1) {
				bb.putShort((short)entry[3]).putShort((short)0);
			} else {
				bb.putInt(entry[3]);
			}
		}
		bb.putInt(0);
		// The link follows the 2-byte count and the 12-byte entries; the next ifd call writes the
		// next IFD's offset there.
		return at + 2 + entries.length * 12;
	}

	public static byte[] read(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}
}
