/*
 * Changes an enabled number spinner by one step per mouse wheel notch, rolling up raising the
 * value, and ignores any step past the model's bounds.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class NumberSpinnerMouseWheelListener
        implements MouseWheelListener {

    public NumberSpinnerMouseWheelListener() {
    }

    public void mouseWheelMoved(MouseWheelEvent mwe) {
        // The source must be a JSpinner with an Integer-valued SpinnerNumberModel, or the casts
        // fail.
        JSpinner spinner = (JSpinner) mwe.getSource();
        if (!spinner.isEnabled()) {
            return;
        }
        SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
        // Subtracting the rotation means rolling up (negative rotation) adds: 5 with rotation -1
        // gives 6.
        Integer nextValue = (Integer) spinner.getValue() - mwe.getWheelRotation();
        // Steps outside the range are dropped, not clamped, so the value holds at a bound.
        if (nextValue.compareTo((Integer) model.getMaximum()) <= 0
                && nextValue.compareTo((Integer) model.getMinimum()) >= 0) {
            spinner.setValue((Integer) spinner.getValue() - mwe.getWheelRotation());

        }

    }
}
