/*
 * Replacement of the outside program TIFFtoICS.exe (README): writes grey TIFF planes
 * named ...ch##t####z###.tif[f], those within the z and t ranges and of the listed channels, as the data file
 * OUT.ids of an ICS 1.0 image, in the order x, y, z, t, ch. The header OUT.ics is written by the GUI.
 *   -i N "F1" ... "FN" -z ZS ZE -ch C... -t TS TE -o "OUT"
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TiffToIcs {
	private static final Pattern PLANE_NAME = Pattern.compile("(?i)ch(\\d\\d)t(\\d{4})z(\\d{3})\\.tiff?$");

	private TiffToIcs() {
	}

	public static void main(String[] arguments) {
		try {
			Args args = new Args(arguments);
			int count = args.number("-i", 0);
			List<String> channels = args.list("-ch");
			// each kept plane as "ch t z path", so that sorting puts them in the order of the data
			List<String> planes = new ArrayList<String>();
			for(int i = 1; i <= count; i++) {
				String path = args.get("-i", i);
				Matcher matcher = PLANE_NAME.matcher(path);
				if(!matcher.find()) {
					throw new IllegalArgumentException(path + " is not named ...ch##t####z###.tif");
				}
				int frame = Integer.parseInt(matcher.group(2));
				int slice = Integer.parseInt(matcher.group(3));
				if(slice >= args.number("-z", 0) && slice <= args.number("-z", 1) && frame >= args.number("-t", 0) && frame <= args.number("-t", 1)
						&& (channels.isEmpty() || channels.contains(String.valueOf(Integer.parseInt(matcher.group(1)))))) {
					planes.add(matcher.group(1) + " " + matcher.group(2) + " " + matcher.group(3) + " " + path);
				}
			}
			Collections.sort(planes);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(args.outputBase() + ".ids"));
			for(String plane : planes) {
				String[] fields = plane.split(" ", 4);
				Tiff tiff = new Tiff(new File(fields[3]));
				if(tiff.value(0, 277, 1) != 1) {
					throw new IllegalArgumentException(fields[3] + " is not a grey image");
				}
				out.write(tiff.strips(0));
				tiff.close();
				Args.progress(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[0]));
			}
			out.close();
			System.out.println("complete");
		} catch(Throwable e) {
			Args.fail(e);
		}
	}
}
