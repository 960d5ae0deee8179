/*
 * Stand-in for the Substance look and feel 4 (not served by any registry): only the constant that GUIFrame uses.
 */
package org.jvnet.substance.utils;

public class SubstanceConstants {
	public enum ImageWatermarkKind {
		APP_TILE
	}
}
