/*
 * Stand-in for the Substance look and feel 4 (not served by any registry): keeps the image location it is given
 * and paints nothing.
 */
package org.jvnet.substance.watermark;

public class SubstanceImageWatermark implements SubstanceWatermark {
	private final String imageLocation;

	public SubstanceImageWatermark(String imageLocation) {
		this.imageLocation = imageLocation;
	}
}
