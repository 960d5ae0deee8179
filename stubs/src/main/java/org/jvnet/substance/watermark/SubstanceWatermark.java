/*
 * Stand-in for the Substance look and feel 4 (not served by any registry): the watermark type that GUIFrame
 * hands to SubstanceLookAndFeel.setCurrentWatermark.
 */
package org.jvnet.substance.watermark;

public interface SubstanceWatermark {
}
