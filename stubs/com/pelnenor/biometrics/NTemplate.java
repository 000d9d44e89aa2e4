/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A biometric template: face, finger and iris records, each made from one sample (see Features
 * for what a record holds). save() and new NTemplate(NBuffer) turn it into bytes and back without
 * loss. A part with no records is null.
 */
public final class NTemplate implements AutoCloseable {

	private volatile NLTemplate faces;
	private volatile NFTemplate fingers;
	private volatile NETemplate irises;

	/**
	 * An empty template.
	 */
	public NTemplate() {
	}

	/**
	 * Loads a template saved by save() (or by NLTemplate.save()). Bytes that are not a template
	 * throw IllegalArgumentException.
	 */
	public NTemplate(NBuffer buffer) {
		byte[] bytes = buffer.toByteArray();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			int count = Features.readHeader(in);
			for (int i = 0; i < count; i++) {
				add(Features.read(in));
			}
			if (in.read() != -1) {
				throw new IllegalArgumentException("Trailing bytes after the template");
			}
		} catch (IOException ex) {
			throw new IllegalArgumentException("Not a template", ex);
		}
	}

	static NTemplate of(List<Features> records) {
		NTemplate template = new NTemplate();
		for (Features record : records) {
			template.add(record);
		}
		return template;
	}

	private synchronized void add(Features record) {
		switch (record.modality) {
		case FACE:
			if (faces == null) {
				faces = new NLTemplate();
			}
			faces.getRecords().add(new NLRecord(record));
			break;
		case FINGER:
			if (fingers == null) {
				fingers = new NFTemplate();
			}
			fingers.getRecords().add(new NFRecord(record));
			break;
		case IRIS:
			if (irises == null) {
				irises = new NETemplate();
			}
			irises.getRecords().add(new NERecord(record));
			break;
		default:
			throw new IllegalArgumentException("Unknown modality " + record.modality);
		}
	}

	public NLTemplate getFaces() {
		return faces;
	}

	public NFTemplate getFingers() {
		return fingers;
	}

	public NETemplate getIrises() {
		return irises;
	}

	/**
	 * Records of one modality, in order (face records first in a saved template, then finger,
	 * then iris).
	 */
	List<Features> records(Features.Modality modality) {
		NRecordTemplate<?> part;
		switch (modality) {
		case FACE:
			part = faces;
			break;
		case FINGER:
			part = fingers;
			break;
		default:
			part = irises;
			break;
		}
		List<Features> result = new ArrayList<>();
		if (part != null) {
			for (NRecord record : part.getRecords()) {
				result.add(record.features);
			}
		}
		return result;
	}

	List<Features> records() {
		List<Features> all = new ArrayList<>();
		for (Features.Modality modality : Features.Modality.values()) {
			all.addAll(records(modality));
		}
		return all;
	}

	/**
	 * An independent copy, so later changes to this template don't reach it.
	 */
	NTemplate copy() {
		return of(records());
	}

	public NBuffer save() {
		return write(records());
	}

	static NBuffer write(List<Features> records) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			Features.writeHeader(out, records.size());
			for (Features record : records) {
				record.write(out);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return new NBuffer(bytes.toByteArray());
	}

	/**
	 * Holds no native resources; nothing to release.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}
