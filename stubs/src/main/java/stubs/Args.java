/*
 * Part of the replacements of the outside converters (README): their command line
 * (each flag followed by its values), their progress lines, and their way of failing.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Args {
	private final Map<String, List<String>> flags = new HashMap<String, List<String>>();

	Args(String[] args) {
		List<String> values = null;
		for(String arg : args) {
			if(arg.matches("-[a-z]+[0-9]?")) {
				values = new ArrayList<String>();
				flags.put(arg, values);
			} else if(values != null) {
				values.add(arg);
			} else {
				throw new IllegalArgumentException("unexpected argument " + arg);
			}
		}
	}

	boolean has(String flag) {
		return flags.containsKey(flag);
	}

	List<String> list(String flag) {
		if(!has(flag)) {
			throw new IllegalArgumentException("missing " + flag);
		}
		return flags.get(flag);
	}

	String get(String flag, int index) {
		if(list(flag).size() <= index) {
			throw new IllegalArgumentException("missing value " + (index + 1) + " of " + flag);
		}
		return list(flag).get(index);
	}

	int number(String flag, int index) {
		return Integer.parseInt(get(flag, index));
	}

	// The first and last number given with the flag, within 1..max
	int[] range(String flag, int max) {
		int[] range = {number(flag, 0), number(flag, 1)};
		if(range[0] < 1 || range[0] > range[1] || range[1] > max) {
			throw new IllegalArgumentException(flag + " " + range[0] + " " + range[1] + " is not within 1.." + max);
		}
		return range;
	}

	// The channels listed with the flag, all of them when the list is empty
	int[] channels(String flag, int count) {
		List<String> list = list(flag);
		int[] channels = new int[list.isEmpty() ? count : list.size()];
		for(int i = 0; i < channels.length; i++) {
			channels[i] = list.isEmpty() ? i + 1 : Integer.parseInt(list.get(i));
			if(channels[i] < 1 || channels[i] > count) {
				throw new IllegalArgumentException("there is no channel " + channels[i]);
			}
		}
		return channels;
	}

	// The output name without its .ics, to which .ics and .ids are added
	String outputBase() {
		return get("-o", 0).replaceAll("(?i)\\.ics$", "");
	}

	static void progress(int frame, int slice, int channel) {
		System.out.println(String.format("t%04dz%03d ch%02d", frame, slice, channel));
	}

	static void fail(Throwable e) {
		if(e instanceof OutOfMemoryError) {
			System.out.println("no memory");
		} else {
			System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		System.exit(1);
	}
}
