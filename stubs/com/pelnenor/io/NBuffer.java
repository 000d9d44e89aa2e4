/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.io;

import java.util.Arrays;

/**
 * A block of bytes handed to and from the biometric classes (encoded images and saved templates).
 * The buffer keeps its own copy of the bytes. It holds no native memory, so close() has nothing to
 * release.
 */
public final class NBuffer implements AutoCloseable {

	private final byte[] data;

	/**
	 * Copies the given bytes. A null array throws NullPointerException.
	 */
	public NBuffer(byte[] data) {
		this.data = Arrays.copyOf(data, data.length);
	}

	/**
	 * A fresh copy of the bytes, so callers can't change the buffer through it.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, data.length);
	}

	@Override
	public void close() {
		// nothing to release
	}
}
