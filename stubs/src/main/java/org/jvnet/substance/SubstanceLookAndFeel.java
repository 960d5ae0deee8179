/*
 * Stand-in for the Substance look and feel 4 (not served by any registry): only the members that GUIFrame
 * calls. It keeps what it is given and paints nothing.
 */
package org.jvnet.substance;

import org.jvnet.substance.utils.SubstanceConstants;
import org.jvnet.substance.watermark.SubstanceWatermark;

public class SubstanceLookAndFeel {
	private static SubstanceConstants.ImageWatermarkKind imageWatermarkKind;
	private static float imageWatermarkOpacity;
	private static SubstanceWatermark currentWatermark;

	public static void setImageWatermarkKind(SubstanceConstants.ImageWatermarkKind kind) {
		imageWatermarkKind = kind;
	}

	public static void setImageWatermarkOpacity(float opacity) {
		imageWatermarkOpacity = opacity;
	}

	public static void setCurrentWatermark(SubstanceWatermark watermark) {
		currentWatermark = watermark;
	}
}
