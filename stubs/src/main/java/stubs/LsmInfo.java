/*
 * Replacement of the outside program LSMinfo.exe (README): prints the header of an LSM
 * file (Z T BITS INTERVAL VX VY VZ C WL1 ... WLC DATE X Y) or of another TIFF file (X Y BITS).
 */
package stubs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LsmInfo {
	private LsmInfo() {
	}

	public static void main(String[] args) {
		try {
			File file = new File(args[0]);
			Tiff tiff = new Tiff(file);
			if(tiff.bytes(0, Tiff.CZ_LSMINFO) == null) {
				System.out.println(tiff.value(0, Tiff.WIDTH, 0) + " " + tiff.value(0, Tiff.LENGTH, 0) + " " + tiff.value(0, Tiff.BITS, 1));
				return;
			}
			Lsm lsm = new Lsm(file);
			StringBuilder sb = new StringBuilder().append(lsm.z).append(' ').append(lsm.t).append(' ').append(lsm.bits)
					.append(' ').append(Planes.number(lsm.interval)).append(' ').append(Planes.number(lsm.voxelX))
					.append(' ').append(Planes.number(lsm.voxelY)).append(' ').append(Planes.number(lsm.voxelZ))
					.append(' ').append(lsm.c);
			for(int wavelength : lsm.wavelengths) {
				sb.append(' ').append(wavelength);
			}
			String date = (lsm.date() == null) ? new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(file.lastModified())) : lsm.date();
			System.out.println(sb.append(' ').append(date.replace(' ', ':')).append(' ').append(lsm.x).append(' ').append(lsm.y));
		} catch(Throwable e) {
			Args.fail(e);
		}
	}
}
