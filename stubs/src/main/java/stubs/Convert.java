/*
 * Replacement of the outside programs testproj.exe, ICStoTIFF.exe and ICS2toTIFF.exe (README): keeps a z range,
 * a t range and some channels of an LSM, ICS 1.0 or ICS 2.0 image and writes them as ICS 1.0 (-s1), ICS 2.0
 * (-s2) or one TIFF per plane (-tif).
 *   -i "IN" -z ZS ZE (-tif | -s1 | -s2) -c C... -t TS TE -o "OUT"
 */
package stubs;

import java.io.File;
import java.io.OutputStream;

public final class Convert {
	private Convert() {
	}

	public static void main(String[] arguments) {
		try {
			Args args = new Args(arguments);
			Planes planes = Planes.open(new File(args.get("-i", 0)));
			int[] slices = args.range("-z", planes.z);
			int[] frames = args.range("-t", planes.t);
			int[] channels = args.channels("-c", planes.c);
			String output = args.get("-o", 0);
			OutputStream out = null;
			if(args.has("-s1") || args.has("-s2")) {
				String version = args.has("-s2") ? "2.0" : "1.0";
				out = Ics.create(args.outputBase(), Ics.header(version, args.outputBase(), planes, slices[1] - slices[0] + 1, frames[1] - frames[0] + 1, channels, planes.interval));
			} else if(!args.has("-tif")) {
				throw new IllegalArgumentException("missing -tif, -s1 or -s2");
			}
			String tiffBase = output.replaceAll("\\.[^./\\\\]*$", "");
			for(int channel : channels) {
				for(int frame = frames[0]; frame <= frames[1]; frame++) {
					for(int slice = slices[0]; slice <= slices[1]; slice++) {
						byte[] plane = planes.plane(channel - 1, frame - 1, slice - 1);
						if(out != null) {
							out.write(plane);
						} else {
							Tiff.write(new File(String.format("%s_ch%02dt%04dz%03d.tif", tiffBase, channel, frame, slice)), plane, planes.x, planes.y, planes.bits);
						}
						Args.progress(frame, slice, channel);
					}
				}
			}
			if(out != null) {
				out.close();
			}
			planes.close();
			System.out.println("complete");
		} catch(Throwable e) {
			Args.fail(e);
		}
	}
}
