/*
 * Part of the replacements of the outside converters (README): an image of x by y
 * pixels in z slices, t frames and c channels, read plane by plane from an LSM or an ICS file.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

abstract class Planes {
	int x;
	int y;
	int z;
	int t;
	int c;
	int bits;
	double voxelX = 1;
	double voxelY = 1;
	double voxelZ = 1;
	double interval = 1;
	// The excitation wavelength of each channel in nm, 0 where unknown
	int[] wavelengths;

	static Planes open(File file) throws IOException {
		return Tiff.isTiff(file) ? new Lsm(file) : new Ics(file);
	}

	// One plane (numbers from 0), x fastest, 16-bit samples little-endian
	abstract byte[] plane(int channel, int frame, int slice) throws IOException;

	abstract void close() throws IOException;

	int planeBytes() {
		return x * y * ((bits > 8) ? 2 : 1);
	}

	// Turns big-endian 16-bit samples little-endian, in place
	static void swapBytes(byte[] bytes) {
		for(int i = 0; i + 1 < bytes.length; i += 2) {
			byte b = bytes[i];
			bytes[i] = bytes[i + 1];
			bytes[i + 1] = b;
		}
	}

	// A number as the converters print it: six significant digits at most, no trailing zeros
	static String number(double value) {
		return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
	}
}
