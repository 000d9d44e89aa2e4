/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A batch: a set of operations to run on a list of subjects. Made by a client's createTask and run
 * by its performTask, which sets the status.
 */
public final class NBiometricTask implements AutoCloseable {

	private final EnumSet<NBiometricOperation> operations = EnumSet.noneOf(NBiometricOperation.class);
	private final List<NSubject> subjects = new CopyOnWriteArrayList<>();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private volatile NBiometricStatus status = NBiometricStatus.NONE;

	NBiometricTask(Set<NBiometricOperation> operations, NSubject subject) {
		this.operations.addAll(operations);
		if (subject != null) {
			subjects.add(subject);
		}
	}

	Set<NBiometricOperation> operations() {
		return EnumSet.copyOf(operations);
	}

	public List<NSubject> getSubjects() {
		return subjects;
	}

	/**
	 * Sets a named engine parameter for this task only. The values are kept with the task; none of
	 * the names the server uses changes how this stand-in extracts or matches.
	 */
	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	/**
	 * NONE until the task has run; then OK, or the first failure met.
	 */
	public NBiometricStatus getStatus() {
		return status;
	}

	void setStatus(NBiometricStatus status) {
		this.status = status;
	}

	/**
	 * Holds no native resources; nothing to release.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}
