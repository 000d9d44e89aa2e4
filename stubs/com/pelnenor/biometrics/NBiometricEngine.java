/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The working part of a biometric client: makes templates from samples, keeps enrolled templates
 * in memory by subject id, and identifies, verifies and deletes against them.
 * <p>
 * Extraction: each face, finger or iris sample becomes one record (see Features): a small
 * grey-scale picture of the image, or a digest of data javax.imageio can't decode. Empty data
 * gives OBJECT_NOT_FOUND, undecodable data BAD_OBJECT, and a record whose quality is below the
 * client's threshold for that modality BAD_CONTRAST (BAD_OBJECT for a digest).
 * <p>
 * Matching: a probe is compared with an enrolled template record by record, face with face,
 * finger with finger, iris with iris; the template's score is the best pair's score. Only scores
 * above MATCHING_THRESHOLD are reported; identify lists them best first and answers
 * MATCH_NOT_FOUND when there are none.
 * <p>
 * Subclasses choose where enrolled templates are kept for each operation and whether an operation
 * can run at all (checkOperation and gallery).
 */
public abstract class NBiometricEngine {

	/**
	 * Scores must be above this to count as a match. Unrelated images score well below it (mostly
	 * under 18); the same image scores Features.MAX_SCORE (120), and a re-encoded or moderately
	 * resized copy of it usually 48 to 90.
	 */
	protected static final int MATCHING_THRESHOLD = 36;

	private final Map<String, NTemplate> ownGallery = new LinkedHashMap<>();
	private volatile Map<String, NTemplate> localGallery = ownGallery;

	private volatile byte facesQualityThreshold;
	private volatile byte facesConfidenceThreshold;
	private volatile byte fingersQualityThreshold;
	private volatile byte irisesQualityThreshold;
	private volatile float facesMaximalYaw;
	private volatile boolean facesDetectLiveness;
	private volatile byte facesLivenessConfidenceThreshold;
	private volatile NTemplateSize facesTemplateSize = NTemplateSize.MEDIUM;
	private volatile boolean matchingWithDetails;

	protected NBiometricEngine() {
	}

	// ---- settings -----------------------------------------------------------------------------

	/**
	 * Face records with a lower quality (0..100) are refused at extraction.
	 */
	public void setFacesQualityThreshold(byte facesQualityThreshold) {
		this.facesQualityThreshold = facesQualityThreshold;
	}

	/**
	 * Kept for the face detector; the whole image is taken as the face here, so it has no effect.
	 */
	public void setFacesConfidenceThreshold(byte facesConfidenceThreshold) {
		this.facesConfidenceThreshold = facesConfidenceThreshold;
	}

	/**
	 * Finger records with a lower quality (0..100) are refused at extraction.
	 */
	public void setFingersQualityThreshold(byte fingersQualityThreshold) {
		this.fingersQualityThreshold = fingersQualityThreshold;
	}

	/**
	 * Iris records with a lower quality (0..100) are refused at extraction.
	 */
	public void setIrisesQualityThreshold(byte irisesQualityThreshold) {
		this.irisesQualityThreshold = irisesQualityThreshold;
	}

	/**
	 * Kept for the face detector; no head pose is estimated here, so it has no effect.
	 */
	public void setFacesMaximalYaw(float facesMaximalYaw) {
		this.facesMaximalYaw = facesMaximalYaw;
	}

	/**
	 * Kept for the face detector; no liveness check is made here, so it has no effect.
	 */
	public void setFacesDetectLiveness(boolean facesDetectLiveness) {
		this.facesDetectLiveness = facesDetectLiveness;
	}

	/**
	 * Kept for the face detector; no liveness check is made here, so it has no effect.
	 */
	public void setFacesLivenessConfidenceThreshold(byte facesLivenessConfidenceThreshold) {
		this.facesLivenessConfidenceThreshold = facesLivenessConfidenceThreshold;
	}

	/**
	 * Size of the picture kept in face records made from now on.
	 */
	public void setFacesTemplateSize(NTemplateSize facesTemplateSize) {
		this.facesTemplateSize = facesTemplateSize == null ? NTemplateSize.MEDIUM : facesTemplateSize;
	}

	/**
	 * When true each matching result carries NMatchingDetails; otherwise its details are null.
	 */
	public void setMatchingWithDetails(boolean matchingWithDetails) {
		this.matchingWithDetails = matchingWithDetails;
	}

	// ---- where templates are kept -----------------------------------------------------------

	/**
	 * Keeps enrolled templates in the given map (keyed by subject id) instead of the engine's own
	 * in-memory map; null goes back to the engine's own map.
	 */
	protected final void setLocalGallery(Map<String, NTemplate> gallery) {
		this.localGallery = gallery != null ? gallery : ownGallery;
	}

	protected final Map<String, NTemplate> getLocalGallery() {
		return localGallery;
	}

	/**
	 * OK when the operation can run now, otherwise the status to answer with. The operation is
	 * null for a verification, which uses no enrolled templates.
	 */
	protected NBiometricStatus checkOperation(NBiometricOperation operation) {
		return NBiometricStatus.OK;
	}

	/**
	 * Where enrolled templates are kept for the operation; called only after checkOperation gave
	 * OK. Callers synchronise on the map returned.
	 */
	protected Map<String, NTemplate> gallery(NBiometricOperation operation) {
		return localGallery;
	}

	// ---- operations ---------------------------------------------------------------------------

	/**
	 * Makes the subject's template from its samples (replacing any template it had) and records
	 * the object found on each face. A subject without samples answers NONE when it already has a
	 * template and OBJECT_NOT_FOUND otherwise. When a sample fails, its status is returned and the
	 * subject is left as it was.
	 */
	public NBiometricStatus createTemplate(NSubject subject) {
		NBiometricStatus ready = checkOperation(NBiometricOperation.CREATE_TEMPLATE);
		if (ready != NBiometricStatus.OK) {
			return ready;
		}
		List<NBiometric> samples = subject.samples();
		if (samples.isEmpty()) {
			return subject.getTemplate() != null ? NBiometricStatus.NONE : NBiometricStatus.OBJECT_NOT_FOUND;
		}
		List<Features> records = new ArrayList<>();
		for (NBiometric sample : samples) {
			byte[] data = sample.sample();
			if (data == null) {
				return NBiometricStatus.OBJECT_NOT_FOUND;
			}
			Features.Modality modality = sample.modality();
			int side = modality == Features.Modality.FACE ? facesTemplateSize.side() : NTemplateSize.MEDIUM.side();
			Features record;
			try {
				record = Features.extract(modality, data, side);
			} catch (Features.Failure failure) {
				return failure.status;
			}
			if (record.quality < qualityThreshold(modality)) {
				return record.kind == Features.PICTURE ? NBiometricStatus.BAD_CONTRAST : NBiometricStatus.BAD_OBJECT;
			}
			records.add(record);
		}
		for (int i = 0; i < samples.size(); i++) {
			samples.get(i).extracted(records.get(i));
		}
		subject.setTemplate(NTemplate.of(records));
		return NBiometricStatus.OK;
	}

	private int qualityThreshold(Features.Modality modality) {
		switch (modality) {
		case FACE:
			return facesQualityThreshold;
		case FINGER:
			return fingersQualityThreshold;
		default:
			return irisesQualityThreshold;
		}
	}

	/**
	 * The subject's template, made from its samples first if it has none. Returns the failure
	 * status, or OK.
	 */
	private NBiometricStatus prepare(NSubject subject, boolean createTemplate) {
		if (subject.getTemplate() == null) {
			if (!createTemplate) {
				return NBiometricStatus.OBJECT_NOT_FOUND;
			}
			NBiometricStatus status = createTemplate(subject);
			if (status != NBiometricStatus.OK) {
				return status;
			}
		}
		NTemplate template = subject.getTemplate();
		return template == null || template.records().isEmpty() ? NBiometricStatus.OBJECT_NOT_FOUND
				: NBiometricStatus.OK;
	}

	/**
	 * Same as enroll(subject, true).
	 */
	public NBiometricStatus enroll(NSubject subject) {
		return enroll(subject, true);
	}

	/**
	 * Keeps a copy of the subject's template under the subject's id, replacing one already kept
	 * under that id. A subject without a template gets one made from its samples when
	 * createTemplate is true, and answers OBJECT_NOT_FOUND when it is false. A subject without an
	 * id answers SOURCE_ERROR.
	 */
	public NBiometricStatus enroll(NSubject subject, boolean createTemplate) {
		String id = subject.id();
		if (id == null || id.isEmpty()) {
			return NBiometricStatus.SOURCE_ERROR;
		}
		NBiometricStatus ready = checkOperation(NBiometricOperation.ENROLL);
		if (ready != NBiometricStatus.OK) {
			return ready;
		}
		NBiometricStatus status = prepare(subject, createTemplate);
		if (status != NBiometricStatus.OK) {
			return status;
		}
		NTemplate copy = subject.getTemplate().copy();
		Map<String, NTemplate> gallery = gallery(NBiometricOperation.ENROLL);
		synchronized (gallery) {
			gallery.put(id, copy);
		}
		return NBiometricStatus.OK;
	}

	/**
	 * Compares the subject (its template, made from its samples if it has none) with every
	 * enrolled template and sets the subject's matching results: each template scoring above
	 * MATCHING_THRESHOLD, best first (ties by id). OK when there is at least one, MATCH_NOT_FOUND
	 * when none, or the extraction failure.
	 */
	public NBiometricStatus identify(NSubject subject) {
		subject.setMatchingResults(new ArrayList<>());
		NBiometricStatus ready = checkOperation(NBiometricOperation.IDENTIFY);
		if (ready != NBiometricStatus.OK) {
			return ready;
		}
		NBiometricStatus status = prepare(subject, true);
		if (status != NBiometricStatus.OK) {
			return status;
		}
		NTemplate probe = subject.getTemplate();
		Map<String, NTemplate> gallery = gallery(NBiometricOperation.IDENTIFY);
		List<Map.Entry<String, NTemplate>> enrolled;
		synchronized (gallery) {
			enrolled = new ArrayList<>(gallery.entrySet());
		}
		List<NMatchingResult> results = new ArrayList<>();
		for (Map.Entry<String, NTemplate> entry : enrolled) {
			NMatchingResult result = match(probe, entry.getKey(), entry.getValue());
			if (result.getScore() > MATCHING_THRESHOLD) {
				results.add(result);
			}
		}
		results.sort(Comparator.comparingInt(NMatchingResult::getScore).reversed()
				.thenComparing(NMatchingResult::getId));
		subject.setMatchingResults(results);
		return results.isEmpty() ? NBiometricStatus.MATCH_NOT_FOUND : NBiometricStatus.OK;
	}

	/**
	 * Compares two subjects (each template made from its samples if needed). OK when the score is
	 * above MATCHING_THRESHOLD, with that result (named by the second subject's id) as the first
	 * subject's matching results; MATCH_NOT_FOUND otherwise.
	 */
	public NBiometricStatus verify(NSubject subject, NSubject other) {
		subject.setMatchingResults(new ArrayList<>());
		NBiometricStatus ready = checkOperation(null);
		if (ready != NBiometricStatus.OK) {
			return ready;
		}
		NBiometricStatus status = prepare(subject, true);
		if (status == NBiometricStatus.OK) {
			status = prepare(other, true);
		}
		if (status != NBiometricStatus.OK) {
			return status;
		}
		NMatchingResult result = match(subject.getTemplate(), other.id(), other.getTemplate());
		if (result.getScore() > MATCHING_THRESHOLD) {
			List<NMatchingResult> results = new ArrayList<>();
			results.add(result);
			subject.setMatchingResults(results);
			return NBiometricStatus.OK;
		}
		return NBiometricStatus.MATCH_NOT_FOUND;
	}

	/**
	 * Best score over record pairs of the same modality; the face index is that of the probe's
	 * face record in the best face pair.
	 */
	private NMatchingResult match(NTemplate probe, String id, NTemplate enrolled) {
		int best = 0;
		int bestFace = -1;
		int bestFaceScore = -1;
		for (Features.Modality modality : Features.Modality.values()) {
			List<Features> probeRecords = probe.records(modality);
			List<Features> enrolledRecords = enrolled.records(modality);
			for (int i = 0; i < probeRecords.size(); i++) {
				for (Features enrolledRecord : enrolledRecords) {
					int score = probeRecords.get(i).score(enrolledRecord);
					best = Math.max(best, score);
					if (modality == Features.Modality.FACE && score > bestFaceScore) {
						bestFaceScore = score;
						bestFace = i;
					}
				}
			}
		}
		return new NMatchingResult(id, best, matchingWithDetails ? new NMatchingDetails(bestFace) : null);
	}

	/**
	 * Removes the template kept under the id: OK, or ID_NOT_FOUND when there is none.
	 */
	public NBiometricStatus delete(String id) {
		NBiometricStatus ready = checkOperation(NBiometricOperation.DELETE);
		if (ready != NBiometricStatus.OK) {
			return ready;
		}
		Map<String, NTemplate> gallery = gallery(NBiometricOperation.DELETE);
		synchronized (gallery) {
			return id != null && gallery.remove(id) != null ? NBiometricStatus.OK : NBiometricStatus.ID_NOT_FOUND;
		}
	}

	/**
	 * A task running the operations on the subject (when not null) and any subjects added later.
	 */
	public NBiometricTask createTask(Set<NBiometricOperation> operations, NSubject subject) {
		return new NBiometricTask(operations, subject);
	}

	/**
	 * Runs the task's operations in NBiometricOperation order, each on every subject, and sets the
	 * task's status to OK or to the first failure (NONE from template creation is no failure).
	 */
	public void performTask(NBiometricTask task) {
		NBiometricStatus result = NBiometricStatus.OK;
		for (NBiometricOperation operation : task.operations()) {
			for (NSubject subject : task.getSubjects()) {
				NBiometricStatus status;
				switch (operation) {
				case CREATE_TEMPLATE:
					status = createTemplate(subject);
					break;
				case ENROLL:
					status = enroll(subject);
					break;
				case IDENTIFY:
					status = identify(subject);
					break;
				default:
					status = delete(subject.id());
					break;
				}
				if (result == NBiometricStatus.OK && status != NBiometricStatus.OK && status != NBiometricStatus.NONE) {
					result = status;
				}
			}
		}
		task.setStatus(result);
	}
}
