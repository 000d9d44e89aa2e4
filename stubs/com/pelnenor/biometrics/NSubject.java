/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A person's biometric data for one operation: an id, face/finger/iris samples, the template made
 * from them (or loaded), and the results of the last identify or verify.
 */
public final class NSubject implements AutoCloseable {

	/**
	 * Results of the last identify or verify, best score first. Read-only.
	 */
	public static final class MatchingResultCollection extends AbstractList<NMatchingResult> {

		private final List<NMatchingResult> results;

		MatchingResultCollection(List<NMatchingResult> results) {
			this.results = Collections.unmodifiableList(new ArrayList<>(results));
		}

		@Override
		public NMatchingResult get(int index) {
			return results.get(index);
		}

		@Override
		public int size() {
			return results.size();
		}
	}

	private volatile String id;
	private volatile NTemplate template;
	private volatile boolean multipleSubjects;
	private final List<NFace> faces = new CopyOnWriteArrayList<>();
	private final List<NFinger> fingers = new CopyOnWriteArrayList<>();
	private final List<NIris> irises = new CopyOnWriteArrayList<>();
	private final List<NSubject> relatedSubjects = new CopyOnWriteArrayList<>();
	private volatile MatchingResultCollection matchingResults = new MatchingResultCollection(Collections.emptyList());

	public NSubject() {
	}

	/**
	 * A subject holding the template saved in the buffer. Bytes that are not a template throw
	 * IllegalArgumentException.
	 */
	public static NSubject fromMemory(NBuffer buffer) {
		NSubject subject = new NSubject();
		subject.setTemplate(new NTemplate(buffer));
		return subject;
	}

	/**
	 * The id the template is enrolled under; identify results name enrolled subjects by it.
	 */
	public void setId(String id) {
		this.id = id;
	}

	String id() {
		return id;
	}

	public List<NFace> getFaces() {
		return faces;
	}

	public List<NFinger> getFingers() {
		return fingers;
	}

	public List<NIris> getIrises() {
		return irises;
	}

	/**
	 * Null until a template is set, loaded or made from the samples.
	 */
	public NTemplate getTemplate() {
		return template;
	}

	public void setTemplate(NTemplate template) {
		this.template = template;
	}

	/**
	 * Allows one image to yield several subjects (the first in this subject, the rest in
	 * getRelatedSubjects()). Each image here yields a single object, so the related subjects stay
	 * empty.
	 */
	public void setMultipleSubjects(boolean multipleSubjects) {
		this.multipleSubjects = multipleSubjects;
	}

	public List<NSubject> getRelatedSubjects() {
		return relatedSubjects;
	}

	public MatchingResultCollection getMatchingResults() {
		return matchingResults;
	}

	void setMatchingResults(List<NMatchingResult> results) {
		this.matchingResults = new MatchingResultCollection(results);
	}

	/**
	 * The samples, faces first, then fingers, then irises.
	 */
	List<NBiometric> samples() {
		List<NBiometric> all = new ArrayList<>();
		all.addAll(faces);
		all.addAll(fingers);
		all.addAll(irises);
		return all;
	}

	/**
	 * Holds no native resources; nothing to release.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}
