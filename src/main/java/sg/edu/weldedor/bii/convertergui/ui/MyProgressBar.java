/*
 * Shows a small window with an icon, a "Completed 0 of max" note, a progress bar and a Cancel
 * button, and lets other code report progress into it and poll whether the user cancelled or the
 * count reached the maximum. The constructor builds the panel, shows the frame at once and centres
 * it over the parent. Callers then drive the shared count through increaseProgress or setProgress
 * and read it back through the synchronized getters. The nested Task is a SwingWorker that makes
 * random progress, and its progress events reach propertyChange, which moves the bar and updates
 * the same count and terminated flag.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class MyProgressBar implements ActionListener,
        PropertyChangeListener {

    private Component parentComponent;
    private JFrame frame;
    private JProgressBar progressBar;
    private JLabel noteLabel;
    private Task task;
    private int min;
    private int max;
    private int progressCount;

    private JButton cancelButton;

    /**
     * Background worker whose progress events are delivered to this outer object, which is
     * registered as its listener in createPanel.
     */
    class Task
            extends SwingWorker<Void, Void> {

        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            Random random = new Random();
            int progress = 0;
            // Initialize progress property.
            setProgress(0);
            while (progress < 100) {
                //Sleep for up to one second.
                try {
                    Thread.sleep(random.nextInt(1000));
                } catch (InterruptedException ignore) {
                }
                //Make random progress.
                progress += random.nextInt(10);
                // SwingWorker accepts progress only from 0 to 100, so the sum is clamped; for
                // example 96 plus 8 gives 104, which is sent as 100 and also ends the loop.
                setProgress(Math.min(progress, 100));
            }
            return null;
        }
    }
    /**
     * Set once the count reaches max; after that increaseProgress does nothing.
     */
    private boolean isTerminated = false;
    private boolean isCanceled = false;

    private int subTasks = 1;

    public MyProgressBar(Component parentComponent, int min, int max, int subTasks) {
        this.min = min;
        this.max = max;
        this.subTasks = subTasks;
        this.parentComponent = parentComponent;

        //Create and set up the window.
        frame = new JFrame("ProgressBarDemo");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        //Create and set up the content pane.
        JComponent newContentPane = createPanel();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);

        // Center the window over the parent component, if there is one.
        if (parentComponent != null) {
            Point parentLocation = parentComponent.getLocation();

            int parentWidth = parentComponent.getWidth();
            int parentHeight = parentComponent.getHeight();

            int width = frame.getWidth();
            int height = frame.getHeight();

            // Centres the frame on the parent; a parent at x=100 and 400 wide with a 200-wide
            // frame gives 100 + 200 - 100 = 200.
            int locationX = parentLocation.x + parentWidth / 2 - width / 2;
            int locationY = parentLocation.y + parentHeight / 2 - height / 2;

            frame.setLocation(locationX, locationY);
        }
    }

    public JPanel createPanel() {
        //Create the demo's UI.

        progressBar = new JProgressBar(min, max);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);

        JPanel subPanel1 = new JPanel();
        ImageIcon rollerIcon =
                new ImageIcon(
                getClass().getResource(
                "/sg/edu/weldedor/bii/convertergui/resource/big-roller.gif"));
        subPanel1.add(new JLabel(rollerIcon));

        cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        JPanel progressPanel = new JPanel(new BorderLayout());
        // The note starts at zero and is changed only through setNote.
        noteLabel = new JLabel("Completed 0 of " + max);
        progressPanel.add(noteLabel, BorderLayout.NORTH);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        subPanel1.add(progressPanel);

        JPanel subPanel2 = new JPanel();
        subPanel2.add(cancelButton);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(subPanel1, BorderLayout.NORTH);
        panel.add(subPanel2, BorderLayout.CENTER);


        //Instances of javax.swing.SwingWorker are not reusuable, so
        //we create new instances as needed. Only the demo (main) starts it.
        task = new Task();
        task.addPropertyChangeListener(this);

        return panel;

    }

    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
            progressCount = progress;
            // The worker's progress runs from 0 to 100, so the terminated flag is set by that
            // value only when max is 100 or less.
            isTerminated = (progressCount >= max);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // The Cancel button is the only source wired to this listener; the flag it sets is read by
        // callers through isCanceled.
        isCanceled = true;
        frame.dispose();
    }

    /**
     * Adds one to the count and moves the bar. With max 3, the third call makes the count 3 and
     * marks it terminated, so a fourth call is ignored.
     */
    public synchronized void increaseProgress() {
        if (isTerminated || isCanceled) {
            return;
        }
        progressCount++;
        // Goes through setProgress so the terminated flag is recomputed along with the count.
        setProgress(progressCount);
        progressBar.setValue(progressCount);
        progressBar.repaint();
    }

    public synchronized int getProgress() {
        return progressCount;
    }

    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    public synchronized boolean isTerminated() {
        return isTerminated;
    }

    public synchronized int getMaximum() {
        return max;

    }

    /**
     * Changes only the stored count and the terminated flag; the bar is not repainted here.
     */
    public synchronized void setProgress(int nv) {
        progressCount = nv;
        isTerminated = (progressCount >= max);
    }

    public synchronized void setNote(String note) {
        noteLabel.setText(note);
        noteLabel.repaint();
    }

    public int getSubTasks() {
        return subTasks;
    }

    public void dispose() {
        frame.dispose();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                new MyProgressBar(null, 0, 100, 10).task.execute();
            }
        });
    }
}
