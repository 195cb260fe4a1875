/*
 * Pairs a max and a progress value, set only by the constructor and returned unchanged by its two
 * getters.
 */
package it.norrimex.thomann.utils;

/**
 * One progress report of the catalog tasks. A max of 0 or more starts a new phase with that
 * maximum; -1 keeps the current phase and only moves its progress.
 */
public class ProgressUpdateDetails {

	private int max;
	private int progress;

	public ProgressUpdateDetails(int max, int progress) {
		this.max = max;
		this.progress = progress;
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

}
