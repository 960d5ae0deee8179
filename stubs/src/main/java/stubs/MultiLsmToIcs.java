/*
 * Replacement of the outside program MultiLSMtoICS.exe (README): concatenates the time
 * frames of a numbered series of LSM files (PATTERN holds a run of ? for the zero-padded number), from START by
 * STEP up to END or the first missing file, into one ICS 1.0 image whose t scale is SECONDS.
 *   -s START -j STEP -e END "PATTERN" -z ZS ZE -c C... -t SECONDS -o "OUT"
 */
package stubs;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MultiLsmToIcs {
	private MultiLsmToIcs() {
	}

	public static void main(String[] arguments) {
		try {
			Args args = new Args(arguments);
			String pattern = args.get("-e", 1);
			Matcher number = Pattern.compile("\\?+").matcher(pattern);
			if(!number.find() || args.number("-j", 0) < 1) {
				throw new IllegalArgumentException("no run of ? in " + pattern + ", or a step below 1");
			}
			List<Lsm> series = new ArrayList<Lsm>();
			int frames = 0;
			for(int i = args.number("-s", 0); i <= args.number("-e", 0); i += args.number("-j", 0)) {
				File file = new File(pattern.substring(0, number.start()) + String.format("%0" + (number.end() - number.start()) + "d", i) + pattern.substring(number.end()));
				if(!file.exists()) {
					break;
				}
				series.add(new Lsm(file));
				frames += series.get(series.size() - 1).t;
			}
			if(series.isEmpty()) {
				throw new IllegalArgumentException("the first file of " + pattern + " does not exist");
			}
			Lsm first = series.get(0);
			int[] slices = args.range("-z", first.z);
			int[] channels = args.channels("-c", first.c);
			for(Lsm lsm : series) {
				if(lsm.x != first.x || lsm.y != first.y || lsm.bits != first.bits || lsm.c != first.c || lsm.z != first.z) {
					throw new IllegalArgumentException("the files of " + pattern + " differ in size");
				}
			}
			String header = Ics.header("1.0", args.outputBase(), first, slices[1] - slices[0] + 1, frames, channels, Double.parseDouble(args.get("-t", 0)));
			OutputStream out = Ics.create(args.outputBase(), header);
			for(int channel : channels) {
				int frame = 0;
				for(Lsm lsm : series) {
					for(int t = 0; t < lsm.t; t++) {
						frame++;
						for(int slice = slices[0]; slice <= slices[1]; slice++) {
							out.write(lsm.plane(channel - 1, t, slice - 1));
							Args.progress(frame, slice, channel);
						}
					}
				}
			}
			out.close();
			for(Lsm lsm : series) {
				lsm.close();
			}
			System.out.println("complete");
		} catch(Throwable e) {
			Args.fail(e);
		}
	}
}
