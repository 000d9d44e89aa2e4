/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * The fingerprint part of a template.
 */
public final class NFTemplate extends NRecordTemplate<NFRecord> {

	NFTemplate() {
	}
}
