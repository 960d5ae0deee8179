package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

// A progress monitor that counts the finished steps of a run; its reader threads call the counting methods
public class CustomProgressMonitor extends ProgressMonitor {
	private final Component parent;
	private final int subTasks;
	/**
	 * Guarded by this; it starts at min and only nextProgress raises it.
	 */
	private int progress;
	private boolean terminated = false;
	private boolean outOfMemory = false;

	/**
	 * subTasks is only stored and returned here; nothing in this class counts with it.
	 */
	public CustomProgressMonitor(Component parent, Object message, String note, int min, int max, int subTasks) {
		super(parent, message, note, min, max);
		this.parent = parent;
		this.subTasks = subTasks;
		this.progress = min;
	}

	// setProgress may close the dialog, which waits for the event thread: no lock is held meanwhile
	public void increaseProgress() {
		setProgress(nextProgress());
	}

	/**
	 * Synchronized so that two reader threads cannot lose an increment. It returns the new value,
	 * so from a min of 0 the first call reports 1.
	 */
	private synchronized int nextProgress() {
		return ++progress;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public int getSubTasks() {
		return subTasks;
	}

	// Closing the window that the monitor belongs to cancels the run, as the monitor's Cancel button does
	@Override
	public boolean isCanceled() {
		return super.isCanceled() || !parent.isDisplayable();
	}

	public synchronized void setTerminated() {
		terminated = true;
	}

	public synchronized boolean isTerminated() {
		// A run also counts as ended once progress reaches the maximum, even if setTerminated is
		// never called.
		return terminated || progress >= getMaximum();
	}

	public synchronized void setHitOutOfMemory() {
		outOfMemory = true;
	}

	public synchronized boolean hitOutOfMemory() {
		return outOfMemory;
	}
}
