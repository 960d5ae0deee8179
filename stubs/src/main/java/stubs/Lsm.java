/*
 * Part of the replacements of the outside converters (README): a Zeiss LSM file, a TIFF
 * whose first IFD holds CZ_LSMINFO; each full image (NewSubfileType 0) holds the c channels of one plane.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Lsm extends Planes {
	private final Tiff tiff;
	private final List<Integer> images = new ArrayList<Integer>();
	private int cachedImage = -1;
	private byte[] cachedStrips;

	Lsm(File file) throws IOException {
		tiff = new Tiff(file);
		byte[] block = tiff.bytes(0, Tiff.CZ_LSMINFO);
		if(block == null || block.length < 224) {
			throw new IOException(file + " is not an LSM file");
		}
		ByteBuffer info = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
		x = info.getInt(8);
		y = info.getInt(12);
		z = info.getInt(16);
		c = info.getInt(20);
		t = info.getInt(24);
		voxelX = info.getDouble(40) * 1e6;
		voxelY = info.getDouble(48) * 1e6;
		voxelZ = info.getDouble(56) * 1e6;
		interval = info.getDouble(112);
		long wavelengthOffset = info.getInt(204) & 0xFFFFFFFFL;
		wavelengths = new int[c];
		if(wavelengthOffset != 0) {
			int count = tiff.read(wavelengthOffset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			ByteBuffer ranges = tiff.read(wavelengthOffset + 4, count * 16).order(ByteOrder.LITTLE_ENDIAN);
			for(int i = 0; i < Math.min(count, c); i++) {
				wavelengths[i] = (int)Math.round(ranges.getDouble(i * 16) * 1e9);
			}
		}
		for(int i = 0; i < tiff.count(); i++) {
			if(tiff.value(i, Tiff.NEW_SUBFILE_TYPE, 0) == 0) {
				images.add(i);
			}
		}
		if(images.size() < z * t) {
			throw new IOException(file + " holds " + images.size() + " images, not " + z + " x " + t);
		}
		bits = (int)tiff.value(images.get(0), Tiff.BITS, 8);
		if(bits != 8 && bits != 16) {
			throw new IOException(bits + "-bit images are not supported");
		}
	}

	// The DateTime tag, as YYYY:MM:DD HH:MM:SS, null when missing
	String date() throws IOException {
		byte[] date = tiff.bytes(0, Tiff.DATE_TIME);
		return (date == null) ? null : new String(date, "ISO-8859-1").trim();
	}

	@Override
	byte[] plane(int channel, int frame, int slice) throws IOException {
		int image = images.get(frame * z + slice);
		if(image != cachedImage) {
			cachedStrips = tiff.strips(image);
			cachedImage = image;
		}
		int size = planeBytes();
		if(cachedStrips.length < size * c) {
			throw new IOException("image " + image + " holds less than " + c + " channels");
		}
		return Arrays.copyOfRange(cachedStrips, channel * size, (channel + 1) * size);
	}

	@Override
	void close() throws IOException {
		tiff.close();
	}
}
