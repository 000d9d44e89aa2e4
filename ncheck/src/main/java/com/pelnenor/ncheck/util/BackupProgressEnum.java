/*
 * Turns a sequence of backup steps into overall percentages, with each step given a relative
 * weight. The steps count in declaration order. progressMap holds the running weight total up to
 * and including each constant, and TOTAL_WEIGHT is the sum of all weights, 1166.
 */
package com.pelnenor.ncheck.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum BackupProgressEnum implements ProgressEnum {
	CUSTOMER(1), OAUTH2USER(1), DESIGNATION(5), PERSON(50), USER_GROUP(10), USER_GROUP_MEMBERSHIP(50),
	USER_GROUP_ADMIN(4), BIOMETIC_DATA(500), TASKS(5), PHYSICAL_LOCATION(3), VISIT_JOB(1), VISIT(10),
	ROSTER(2), ROSTER_ITEM(5), ROSTER_ITEM_PERSON_GROUP(10), VISIT_APPOINTMENT(10), VISIT_REQUEST(5),
	VISITOR_PASS(5), VISITOR_ENROLL_STATUS(5), HOLIDAY_CONFIGURATION(2), HOLIDAY(2), CUSTOMER_LEAVE_TYPE(2),
	LEAVE_ENTITLEMENT(5), LEAVE(5), EXCLUDED_LEAVES(2), RESTRICTED_LOCATION(1), ATTENDANCE_EVENT_LOG(100),
	ACCESS_EVENT_LOG(100), EVENT_ID_DATA(100), CUSTOMER_SETTING(2), PERIPHERAL_CONFIGURATION(10), LICENSES(3),
	DEVICE(50), PERIPHERAL(50), SAVE_FILE(50);

	private static final int TOTAL_WEIGHT;
	private static final Map<BackupProgressEnum, Integer> progressMap;

	private final int weight;

	BackupProgressEnum(int weight) {
		this.weight = weight;
	}

	@Override
	public int getProgress() {
		// Percentage reached once this step is finished. Example: BIOMETIC_DATA has a running
		// total of 621, and 621 * 100 / 1166 truncates to 53.
		return (int) (progressMap.get(this) * 100.0 / TOTAL_WEIGHT);
	}

	@Override
	public int getProgress(int subProgress) {
		// Interpolates inside this step, where subProgress is a 0 to 100 share of the step.
		// Example: BIOMETIC_DATA at 50 gives (121 * 100 + 500 * 50) / 1166, which truncates to 31.
		// At 100 it equals getProgress().
		return (int) ((((progressMap.get(this) - weight) * 100.0 + (weight * subProgress)) / TOTAL_WEIGHT));
	}

	static {
		// This block runs after every constant is built, so values() already yields them all, in
		// declaration order.
		TOTAL_WEIGHT = Arrays.stream(BackupProgressEnum.values()).map(i -> i.weight).reduce(0, Integer::sum);
		progressMap = new HashMap<>();
		int total = 0;
		for (BackupProgressEnum i : BackupProgressEnum.values()) {
			total += i.weight;
			progressMap.put(i, total);
		}
	}
}
