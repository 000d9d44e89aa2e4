/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NTemplate;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A biometric client (see NBiometricEngine for extraction and matching). Operations in the local
 * set (all of them by default) keep and search templates in this client's memory; the others go to
 * the first remote connection, whose cluster keeps its own templates, shared by every client
 * connected to the same host and port. The client answers OPERATION_NOT_ACTIVATED until
 * initialize() is called.
 */
public class NBiometricClient extends NBiometricEngine {

	private final List<NClusterBiometricConnection> remoteConnections = new CopyOnWriteArrayList<>();
	private volatile Set<NBiometricOperation> localOperations = EnumSet.allOf(NBiometricOperation.class);
	private volatile boolean useDeviceManager = true;
	private volatile boolean initialized;

	public NBiometricClient() {
	}

	/**
	 * Whether capture devices are looked for; this stand-in has none, so it has no effect.
	 */
	public void setUseDeviceManager(boolean useDeviceManager) {
		this.useDeviceManager = useDeviceManager;
	}

	/**
	 * The connections operations outside the local set go to; only the first is used.
	 */
	public List<NClusterBiometricConnection> getRemoteConnections() {
		return remoteConnections;
	}

	/**
	 * The operations run in this client; the others go to the first remote connection.
	 */
	public void setLocalOperations(Set<NBiometricOperation> localOperations) {
		EnumSet<NBiometricOperation> copy = EnumSet.noneOf(NBiometricOperation.class);
		copy.addAll(localOperations);
		this.localOperations = copy;
	}

	/**
	 * The map (subject id to template) local operations keep enrolled templates in; null keeps
	 * them in the client's own memory.
	 */
	public void setDatabaseConnection(Map<String, NTemplate> database) {
		setLocalGallery(database);
	}

	/**
	 * Makes the client ready for operations. Calling it again has no further effect.
	 */
	public void initialize() {
		initialized = true;
	}

	@Override
	protected NBiometricStatus checkOperation(NBiometricOperation operation) {
		if (!initialized) {
			return NBiometricStatus.OPERATION_NOT_ACTIVATED;
		}
		if (operation == null || localOperations.contains(operation)) {
			return NBiometricStatus.OK;
		}
		if (remoteConnections.isEmpty()) {
			return NBiometricStatus.OPERATION_NOT_SUPPORTED;
		}
		return remoteConnections.get(0).isReachable() ? NBiometricStatus.OK : NBiometricStatus.COMMUNICATION_ERROR;
	}

	@Override
	protected Map<String, NTemplate> gallery(NBiometricOperation operation) {
		if (operation == null || localOperations.contains(operation) || remoteConnections.isEmpty()) {
			return getLocalGallery();
		}
		return remoteConnections.get(0).cluster().getLocalGallery();
	}
}
