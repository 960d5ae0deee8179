package sg.edu.weldedor.bii.convertergui.ui;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Reads an ICS header: tab-separated lines after the separator line, up to the line "end" or the end of the file
public class ICSReader {
	private final Map<String, String[]> rows = new HashMap<String, String[]>();

	public ICSReader(String filename) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "ISO-8859-1"));
			try {
				String line = br.readLine();
				// An ICS file starts with its separator line: a tab, then the line end
				if(line != null && line.equals("\t")) {
					while((line = br.readLine()) != null && !line.trim().equals("end")) {
						String[] args = line.trim().split("\t");
						// ics_version 2.0, layout sizes 8 64 64, sensor s_params LambdaEx 488
						int keys = (args[0].equals("ics_version") || args[0].equals("filename")) ? 1 : (args.length > 2 && args[1].equals("s_params")) ? 3 : Math.min(2, args.length);
						StringBuilder key = new StringBuilder();
						for(int i = 0; i < keys; i++) {
							key.append(args[i]).append(' ');
						}
						rows.put(key.toString().trim(), Arrays.copyOfRange(args, keys, args.length));
					}
				}
			} finally {
				br.close();
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public Integer getVersion() {
		String[] values = rows.get("ics_version");
		return (values != null && values.length > 0 && values[0].startsWith("2")) ? 2 : 1;
	}

	public Integer getX() {
		return getSize("x");
	}

	public Integer getY() {
		return getSize("y");
	}

	public Integer getZ() {
		return getSize("z");
	}

	public Integer getTimePoint() {
		return getSize("t");
	}

	public Integer getBits() {
		String[] values = rows.get("layout significant_bits");
		if(values != null && values.length > 0) {
			return Integer.valueOf(values[0]);
		}
		return getSize("bits");
	}

	public Double getVoxelX() {
		return getScale("x");
	}

	public Double getVoxelY() {
		return getScale("y");
	}

	public Double getVoxelZ() {
		return getScale("z");
	}

	public Double getTimeInterval() {
		return getScale("t");
	}

	// The excitation wavelength of each channel, 0 where the header has none
	public List<Integer> getChannels() {
		String[] values = rows.get("sensor s_params LambdaEx");
		List<Integer> channels = new ArrayList<Integer>();
		for(int i = 0; i < getSize("ch"); i++) {
			channels.add((values != null && i < values.length) ? (int)Math.round(Double.parseDouble(values[i])) : 0);
		}
		return channels;
	}

	// The value of a row under the given dimension of "layout order", null where there is none
	private String getValue(String row, String dimension) {
		String[] order = rows.get("layout order");
		String[] values = rows.get(row);
		int index = (order == null) ? -1 : Arrays.asList(order).indexOf(dimension);
		return (index < 0 || values == null || index >= values.length) ? null : values[index];
	}

	private Integer getSize(String dimension) {
		String value = getValue("layout sizes", dimension);
		return (value == null) ? 1 : Integer.valueOf(value);
	}

	private Double getScale(String dimension) {
		String value = getValue("parameter scale", dimension);
		return (value == null) ? null : Double.valueOf(value);
	}
}
