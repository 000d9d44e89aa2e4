/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the face, finger and iris parts of a template: a list of records.
 */
abstract class NRecordTemplate<R extends NRecord> implements AutoCloseable {

	private final List<R> records = new CopyOnWriteArrayList<>();

	/**
	 * The records, in order; the list can be changed.
	 */
	public List<R> getRecords() {
		return records;
	}

	/**
	 * Holds no native resources; nothing to release.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}
