package sg.edu.weldedor.bii.convertergui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ICSReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String content) throws Exception {
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("ISO-8859-1"));
		out.close();
		return file.getPath();
	}

	@Test
	public void readsTheSizesBitsScalesAndWavelengthsOfAnIcsHeader() throws Exception {
		ICSReader reader = new ICSReader(write("a.ics", "\t\nics_version\t1.0\nfilename\ta\nlayout\tparameters\t6\n"
				+ "layout\torder\tbits\tx\ty\tz\tt\tch\nlayout\tsizes\t16\t64\t32\t5\t7\t2\nlayout\tsignificant_bits\t12\n"
				+ "parameter\tscale\t1.0\t0.2\t0.3\t1.5\t30.0\t1.0\nsensor\ts_params\tLambdaEx\t488.0\t543.4\n"));
		assertEquals(Integer.valueOf(1), reader.getVersion());
		assertEquals(Arrays.asList(64, 32, 5, 7, 12), Arrays.asList(reader.getX(), reader.getY(), reader.getZ(), reader.getTimePoint(), reader.getBits()));
		assertEquals(Arrays.asList(0.2, 0.3, 1.5, 30.0), Arrays.asList(reader.getVoxelX(), reader.getVoxelY(), reader.getVoxelZ(), reader.getTimeInterval()));
		assertEquals(Arrays.asList(488, 543), reader.getChannels());
	}

	@Test
	public void readsTheVersionAndNoDataOfAnIcs2File() throws Exception {
		ICSReader reader = new ICSReader(write("b.ics", "\t\nics_version\t2.0\nlayout\torder\tbits\tx\ty\tch\n"
				+ "layout\tsizes\t8\t4\t3\t3\nend\nlayout\tsizes\t\u00ff\u0001"));
		assertEquals(Integer.valueOf(2), reader.getVersion());
		assertEquals(Arrays.asList(4, 3, 1, 1, 8), Arrays.asList(reader.getX(), reader.getY(), reader.getZ(), reader.getTimePoint(), reader.getBits()));
		assertNull(reader.getVoxelX());
		assertEquals(Arrays.asList(0, 0, 0), reader.getChannels());
	}

	@Test
	public void readsNothingOfAFileThatIsNotIcs() throws Exception {
		ICSReader reader = new ICSReader(write("c.lsm", "II*\0\nics_version\t2.0\n"));
		assertEquals(Integer.valueOf(1), reader.getVersion());
		assertNull(reader.getTimeInterval());
		assertEquals(Arrays.asList(0), reader.getChannels());
	}
}
