/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The face part of a template. It can also be built on its own and saved; the saved bytes load as
 * an NTemplate holding only these face records.
 */
public final class NLTemplate extends NRecordTemplate<NLRecord> {

	public NLTemplate() {
	}

	/**
	 * Saves the records in the template format that new NTemplate(NBuffer) reads.
	 */
	public NBuffer save() {
		List<Features> features = new ArrayList<>();
		for (NLRecord record : getRecords()) {
			features.add(record.features);
		}
		return NTemplate.write(features);
	}
}
