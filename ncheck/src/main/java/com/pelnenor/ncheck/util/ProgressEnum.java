package com.pelnenor.ncheck.util;

/**
 * Implemented by enums whose constants each contribute a share of overall progress.
 */
public interface ProgressEnum {
	/**
	 * Get the current progress of the enum object
	 * 
	 * @return progress value
	 */
	int getProgress();

	/**
	 * Gets how much progress the enum will contribute to total progress
	 * 
	 * @param totalProgress total value of progress to be contributed
	 * @return the contributed progress
	 */
	int getProgress(int totalProgress);
}
