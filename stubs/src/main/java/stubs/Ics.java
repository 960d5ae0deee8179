/*
 * Part of the replacements of the outside converters (README): reads an ICS 1.0 image
 * (header .ics, data .ids) or ICS 2.0 image (data after the header's "end" line), and writes ICS headers.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Ics extends Planes {
	private final Map<String, String[]> rows = new HashMap<String, String[]>();
	private final RandomAccessFile data;
	private final long dataOffset;
	private final boolean bigEndian;

	Ics(File file) throws IOException {
		RandomAccessFile header = new RandomAccessFile(file, "r");
		String line = readLine(header);
		if(!"\t".equals(line)) {
			header.close();
			throw new IOException(file + " is neither an LSM nor an ICS file");
		}
		while((line = readLine(header)) != null && !line.trim().equals("end")) {
			String[] args = line.trim().split("\t");
			int keys = args[0].equals("ics_version") ? 1 : (args.length > 2 && args[1].equals("s_params")) ? 3 : Math.min(2, args.length);
			rows.put(Arrays.toString(Arrays.copyOf(args, keys)), Arrays.copyOfRange(args, keys, args.length));
		}
		String[] order = row("layout", "order");
		if(order == null || !Arrays.asList(order).equals(Arrays.asList("bits", "x", "y", "z", "t", "ch"))) {
			header.close();
			throw new IOException(file + ": the layout order must be bits x y z t ch");
		}
		int[] sizes = new int[6];
		for(int i = 0; i < sizes.length; i++) {
			sizes[i] = Integer.parseInt(row("layout", "sizes")[i]);
		}
		bits = sizes[0];
		x = sizes[1];
		y = sizes[2];
		z = sizes[3];
		t = sizes[4];
		c = sizes[5];
		String[] byteOrder = row("representation", "byte_order");
		bigEndian = byteOrder != null && byteOrder.length > 1 && byteOrder[0].equals("2");
		String[] scale = row("parameter", "scale");
		if(scale != null && scale.length > 4) {
			voxelX = Double.parseDouble(scale[1]);
			voxelY = Double.parseDouble(scale[2]);
			voxelZ = Double.parseDouble(scale[3]);
			interval = Double.parseDouble(scale[4]);
		}
		String[] lambda = row("sensor", "s_params", "LambdaEx");
		wavelengths = new int[c];
		for(int i = 0; lambda != null && i < Math.min(c, lambda.length); i++) {
			wavelengths[i] = (int)Math.round(Double.parseDouble(lambda[i]));
		}
		String[] version = row("ics_version");
		if(version != null && version[0].startsWith("2")) {
			data = header;
			dataOffset = header.getFilePointer();
		} else {
			header.close();
			data = new RandomAccessFile(new File(file.getPath().replaceAll("(?i)\\.ics$", "") + ".ids"), "r");
			dataOffset = 0;
		}
	}

	private String[] row(String... keys) {
		return rows.get(Arrays.toString(keys));
	}

	// A header line, read byte by byte so that the data offset of ICS 2.0 is known; null at the end of the file
	private static String readLine(RandomAccessFile file) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while((b = file.read()) != -1 && b != '\n') {
			if(b != '\r') {
				line.write(b);
			}
		}
		return (b == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
	}

	@Override
	byte[] plane(int channel, int frame, int slice) throws IOException {
		int size = planeBytes();
		byte[] bytes = new byte[size];
		data.seek(dataOffset + (((long)channel * t + frame) * z + slice) * size);
		data.readFully(bytes);
		if(bigEndian && bits > 8) {
			swapBytes(bytes);
		}
		return bytes;
	}

	@Override
	void close() throws IOException {
		data.close();
	}

	// The header of an ICS image of the planes' x and y, in slices, frames and the given channels (numbers from 1)
	static String header(String version, String name, Planes planes, int slices, int frames, int[] channels, double interval) {
		StringBuilder sb = new StringBuilder("\t\n");
		line(sb, "ics_version", version);
		line(sb, "filename", name);
		line(sb, "layout", "parameters", 6);
		line(sb, "layout", "order", "bits", "x", "y", "z", "t", "ch");
		line(sb, "layout", "sizes", planes.bits, planes.x, planes.y, slices, frames, channels.length);
		line(sb, "layout", "coordinates", "video");
		line(sb, "layout", "significant_bits", planes.bits);
		line(sb, "representation", "format", "integer");
		line(sb, "representation", "sign", "unsigned");
		line(sb, "representation", "compression", "uncompressed");
		line(sb, "representation", "byte_order", (planes.bits > 8) ? "1\t2" : "1");
		line(sb, "parameter", "scale", "1.0", number(planes.voxelX), number(planes.voxelY), number(planes.voxelZ), number(interval), "1.0");
		line(sb, "parameter", "units", "bits", "micrometers", "micrometers", "micrometers", "seconds", "undefined");
		sb.append("sensor\ts_params\tLambdaEx");
		for(int channel : channels) {
			sb.append('\t').append(planes.wavelengths[channel - 1]);
		}
		return sb.append('\n').toString();
	}

	// Writes the header of an ICS image to base.ics and returns where its data go: after the header's "end" line
	// for ICS 2.0, base.ids for ICS 1.0
	static OutputStream create(String base, String header) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(base + ".ics"));
		out.write(header.getBytes("ISO-8859-1"));
		if(header.startsWith("\t\nics_version\t2")) {
			out.write("end\n".getBytes("ISO-8859-1"));
			return out;
		}
		out.close();
		return new BufferedOutputStream(new FileOutputStream(base + ".ids"));
	}

	private static void line(StringBuilder sb, Object... values) {
		for(int i = 0; i < values.length; i++) {
			sb.append((i > 0) ? "\t" : "").append(values[i]);
		}
		sb.append('\n');
	}
}
